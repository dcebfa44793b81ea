/*
 * Runs the hardware-token flows, each starting the app in the config-hardware bundle with a bonded
 * token in a given TokenAsm state and connecting it through the search list. The helpers build on
 * one another: connect starts and taps the token, activate enters the token PIN and activation
 * data, login enters the PIN and names the token, and loggedIn chains all three. TokenHost.press
 * stands for the button press on the token, and AppHost.admin sets up users, transactions,
 * messages and updates on the server and reads results back. Dialog texts are matched in part, and
 * each dialog is confirmed before the next screen is awaited.
 */
package com.selrira.midapp.astdemo;

import static com.selrira.midapp.token.TokenAsm.*;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.activation.HardwareActivationActivity;
import com.selrira.midapp.astdemo.gui.changepin.HardwareChangePinActivity;
import com.selrira.midapp.astdemo.gui.devicename.HardwareDeviceNameActivity;
import com.selrira.midapp.astdemo.gui.displaymessage.HardwareDisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.login.HardwareLoginActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.reactivation.HardwareReactivateActivity;
import com.selrira.midapp.astdemo.gui.transaction.HardwareTransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.HardwareEnterPinActivity;
import com.selrira.midapp.astdemo.gui.transportpin.HardwareTransportPinActivity;
import com.selrira.midapp.astdemo.gui.transportpin.HardwareTransportPinPukActivity;
import com.selrira.midapp.astdemo.gui.update.HardwareUpdateActivity;
import com.selrira.midapp.token.TokenHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The hardware-token jobs, each from the app's start in the bundle config-hardware with a bonded token. */
@RunWith(AppHost.Runner.class)
public class HardwareJobsTest {

    /**
     * Only set once connect starts the app, so a test failing earlier leaves it null and stop
     * skips it.
     */
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * The search lists the bonded token (connect), a tap connects it; a token new here asks for
     * its PIN. The back key disconnects it, and it connects again.
     */
    @Test
    public void detectsAndConnectsTheToken() {
        // A token new to the app goes from the connect step to PIN entry on the login screen.
        connect(STATE_OK);
        // Back disconnects and returns to the search screen, where the same token is found and
        // connected again.
        host.waitFor(HardwareLoginActivity.class).backKey().waitFor(HardwareConnectActivity.class);
        searchAndTap();
        host.waitFor(HardwareLoginActivity.class);
    }

    /**
     * The token's PIN, then the user and activation number; a number the server refuses can be
     * corrected; the app is activated and asks to log in.
     */
    @Test
    public void activatesTheToken() {
        connect(STATE_OK);
        host.waitFor(HardwareLoginActivity.class).type(R.id.pin, "123456").click(R.id.btn_login);
        // The server has no user with this activation number yet, so it refuses it.
        host.waitFor(HardwareActivationActivity.class).type(R.id.init_userid, "anna")
                .type(R.id.init_hardware_actnumber, "9999-9999-9999").click(R.id.btn_init_hardware_activate_ok);
        host.waitForDialog("The user ID or the activation number is wrong").clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until the activate button is enabled again before entering the correct data.
        host.waitFor(h -> h.top().findViewById(R.id.btn_init_hardware_activate_ok).isEnabled(), "the activation ready again");
        // enterActivationData first registers the user and code on the server, then succeeds.
        enterActivationData();
        host.waitFor(HardwareLoginActivity.class);
    }

    /** An empty PIN is refused (504), a wrong one counted, the right one logs in to the portal. */
    @Test
    public void logsInWithTheTokenPin() {
        connect(STATE_OK);
        activate();
        // Tapping login with an empty PIN field only shows the prompt dialog.
        host.click(R.id.btn_login).waitForDialog("Please enter your PIN"); // 504
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The first wrong PIN leaves two attempts.
        host.type(R.id.pin, "999999").click(R.id.btn_login).waitForDialog("Attempts left: 2");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        login("123456");
    }

    /**
     * The transaction screen counts down while the token shows the text (the token asks the
     * SDK to wait on, a WTE packet every 5 s); a press on the token's button accepts it.
     */
    @Test
    public void transactionIsConfirmedOnTheToken() throws Exception {
        loggedIn();
        // "false" queues the transaction without a PIN.
        String id = transaction("false");
        // Polls until the countdown text reaches that value, which shows it is ticking while the
        // token displays the text.
        host.waitFor(HardwareTransactionActivity.class).waitFor(h -> h.describe().contains("113 seconds left"), "countdown");
        // press reports whether a token at that address took the press.
        assertTrue(TokenHost.press(AppHost.TOKEN_ADDRESS));
        // The server's result for this transaction id must become ACCEPT.
        host.waitFor(WebViewActivity.class).waitFor(h -> AppHost.admin("/admin/result", "id", id).contains("result=ACCEPT"), "accepted");
    }

    /** A transaction with PIN: a wrong token PIN is counted, the right one and the button sign it. */
    @Test
    public void transactionWithPinIsAuthorized() throws Exception {
        loggedIn();
        // "true" requires the token PIN before the transaction is shown.
        String id = transaction("true");
        host.waitFor(HardwareEnterPinActivity.class).type(R.id.pin, "999999").click(R.id.btn_enter_pin_ok);
        host.waitForDialog("Attempts left: 2").clickDialog(DialogInterface.BUTTON_POSITIVE);
        // After a wrong try the same PIN screen returns for the right PIN.
        host.waitFor(HardwareEnterPinActivity.class).type(R.id.pin, "123456").click(R.id.btn_enter_pin_ok);
        host.waitFor(HardwareTransactionActivity.class);
        assertTrue(TokenHost.press(AppHost.TOKEN_ADDRESS));
        host.waitFor(WebViewActivity.class).waitFor(h -> AppHost.admin("/admin/result", "id", id).contains("result=ACCEPT"), "accepted");
    }

    /** Change the token PIN from the menu: a wrong current PIN is counted, then the PIN is changed. */
    @Test
    public void changesTheTokenPin() {
        loggedIn();
        host.menu(R.id.item_changepin);
        // A wrong current PIN is counted like a wrong login PIN.
        changePin("111111").waitForDialog("Attempts left: 2").clickDialog(DialogInterface.BUTTON_POSITIVE);
        // With the right current PIN the new PIN 135790 is set.
        changePin("123456").waitForDialog("The PIN has been changed").clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(WebViewActivity.class);
    }

    /** Token variants: an update offered at login can wait; the token gets its name; a message is read on the token. */
    @Test
    public void updateDeviceNameAndMessageOnTheToken() throws Exception {
        connect(STATE_OK);
        activate();
        // The "*" version offers the update to any app version.
        AppHost.admin("/admin/update", "version", "*", "update", "AVAILABLE", "updateUrl", "http://127.0.0.1:8480/files/app.apk");
        host.waitFor(HardwareLoginActivity.class).type(R.id.pin, "123456").click(R.id.btn_login);
        // This button lets the update wait and goes on with the login.
        host.waitFor(HardwareUpdateActivity.class).click(R.id.btn_update_right);
        // The name has 40 characters, above the limit of 32, so it is refused.
        host.waitFor(HardwareDeviceNameActivity.class).type(R.id.init_device_name, "Anna's token for the bank and the office").click(R.id.btn_init_device_name);
        host.waitForDialog("3 to 32 characters").clickDialog(DialogInterface.BUTTON_POSITIVE); // 405
        nameToken();
        // The server stores the name form-encoded, %27 for the apostrophe and + for the space.
        assertTrue(AppHost.admin("/admin/property", "user", "anna", "name", "KS.DeviceName").contains("value=Anna%27s+token"));
        // A WARNING message opens its screen; the press on the token reads it and returns to the
        // portal.
        AppHost.admin("/admin/message", "user", "anna", "text", "Your new card was sent", "severity", "WARNING");
        host.waitFor(HardwareDisplayMessageActivity.class);
        assertTrue(TokenHost.press(AppHost.TOKEN_ADDRESS));
        host.waitFor(WebViewActivity.class);
    }

    /** A token in the transport PIN state gets its new PIN (none typed: 200) and goes on to the activation. */
    @Test
    public void setsTheTransportPin() {
        connect(STATE_NEED_PIN);
        // The first tap is made with no PIN typed, which is refused.
        host.waitFor(HardwareTransportPinActivity.class).click(R.id.btn_transport_pin);
        host.waitForDialog("Please enter your PIN").clickDialog(DialogInterface.BUTTON_POSITIVE); // 200
        // The new PIN and its repetition must match.
        host.type(R.id.init_pin, "654321").type(R.id.init_pin_reenter, "654321").click(R.id.btn_transport_pin);
        host.waitFor(HardwareActivationActivity.class);
    }

    /** The same with PIN and PUK; a mistake in either is refused (209, 207, 204) before anything reaches the token. */
    @Test
    public void setsTheTransportPinWithPuk() {
        connect(STATE_NEED_PUK_PIN);
        host.waitFor(HardwareTransportPinPukActivity.class);
        // The checks come in this order: PUK repetition, PUK format (four digits here), then PIN
        // repetition; only input passing all of them moves on to activation.
        transportPin("654321", "654321", "87654321", "87654320").waitForDialog("The two PUKs are not the same").clickDialog(DialogInterface.BUTTON_POSITIVE);
        transportPin("654321", "654321", "8765", "8765").waitForDialog("The PUK has the wrong format").clickDialog(DialogInterface.BUTTON_POSITIVE);
        transportPin("654321", "654320", "87654321", "87654321").waitForDialog("The two PINs are not the same").clickDialog(DialogInterface.BUTTON_POSITIVE);
        transportPin("654321", "654321", "87654321", "87654321").waitFor(HardwareActivationActivity.class);
    }

    /** The third wrong PIN blocks the token; the PUK and a new PIN unblock it, and the new PIN logs in. */
    @Test
    public void unblocksWithThePukAfterThePinIsBlocked() {
        connect(STATE_OK);
        activate();
        // Three wrong PINs in a row; the third dialog warns of the last attempt and the token is
        // then blocked.
        for (String left : new String[] {"Attempts left: 2", "Attempts left: 1", "last attempt"}) {
            host.waitFor(HardwareLoginActivity.class).type(R.id.pin, "999999").click(R.id.btn_login);
            host.waitForDialog(left).clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        // A wrong PUK is counted too.
        host.waitFor(HardwareReactivateActivity.class).type(R.id.reactivate_actnumber, "87654321").type(R.id.reactivate_pin, "246802")
                .type(R.id.reactivate_pin_reenter, "246802").click(R.id.btn_reactivate_activate);
        host.waitForDialog("Attempts left: 2").clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The right PUK sets the new PIN 246802, which the final login uses.
        host.waitFor(HardwareReactivateActivity.class).type(R.id.reactivate_actnumber, "12345678").type(R.id.reactivate_pin, "246802")
                .type(R.id.reactivate_pin_reenter, "246802").click(R.id.btn_reactivate_activate);
        host.waitForDialog("reactivated").clickDialog(DialogInterface.BUTTON_POSITIVE);
        login("246802");
    }

    /** Starts the app in hardware mode with the token bonded and in range, searches and taps the token. */
    private void connect(int state) {
        // Printing is off; the token is bonded, in range and in the given state.
        host = AppHost.start(false, "config-hardware", state);
        searchAndTap();
    }

    private void searchAndTap() {
        host.waitFor(HardwareConnectActivity.class).click(R.id.btn_hardware_search);
        // Waits until the screen's text ends with the search button, the token's name and the app
        // name, meaning the token is the one listed entry.
        host.waitFor(h -> h.describe().endsWith("<Search for tokens> \"" + AppHost.TOKEN + "\" \"MidApp\""), "the token listed");
        ListView list = host.top().findViewById(R.id.device_list);
        // Taps the first row, the token listed above.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
    }

    private void loggedIn() {
        connect(STATE_OK);
        activate();
        login("123456");
    }

    /** Queues a transaction for the user; its id. */
    private static String transaction(String pin) {
        String answer = AppHost.admin("/admin/transaction", "user", "anna", "text", "Pay 10 EUR to Bob", "pin", pin);
        // The id is everything after "id=", trimmed, e.g. "id=42\n" gives "42".
        return answer.substring(answer.indexOf("id=") + 3).trim();
    }

    private AppHost changePin(String current) {
        // Always sets the new PIN 135790 with its repetition; only the current PIN varies.
        return host.waitFor(HardwareChangePinActivity.class).type(R.id.chpin_currentpin, current).type(R.id.chpin_newpin, "135790")
                .type(R.id.chpin_newpin_reenter, "135790").click(R.id.btn_changepin);
    }

    private AppHost transportPin(String pin, String pinAgain, String puk, String pukAgain) {
        // Fills all four fields before tapping, so each call replaces the previous try's input.
        return host.type(R.id.init_pin, pin).type(R.id.init_pin_reenter, pinAgain).type(R.id.init_puk, puk)
                .type(R.id.init_puk_reenter, pukAgain).click(R.id.btn_transport_pin);
    }

    /** The token's PIN, then user and activation number; the app says it is activated. */
    private void activate() {
        host.waitFor(HardwareLoginActivity.class).type(R.id.pin, "123456").click(R.id.btn_login);
        enterActivationData();
    }

    private void enterActivationData() {
        // Registers the user with this activation code on the server, which makes the following
        // activation succeed.
        AppHost.admin("/admin/user", "user", "anna", "code", "1111-2222-3333");
        host.waitFor(HardwareActivationActivity.class).type(R.id.init_userid, "anna")
                .type(R.id.init_hardware_actnumber, "1111-2222-3333").click(R.id.btn_init_hardware_activate_ok);
        host.waitForDialog("activated").clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The right PIN; the first login names the token (device name) and goes on to the portal. */
    private void login(String pin) {
        // The first login after activation leads to the device name screen, which nameToken fills
        // in.
        host.waitFor(HardwareLoginActivity.class).type(R.id.pin, pin).click(R.id.btn_login);
        nameToken();
    }

    private void nameToken() {
        // A name within the length limit is accepted, the change is confirmed and the portal
        // opens.
        host.waitFor(HardwareDeviceNameActivity.class).type(R.id.init_device_name, "Anna's token").click(R.id.btn_init_device_name);
        host.waitForDialog("changed").clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(WebViewActivity.class);
    }
}
