/*
 * Runs each session job of the software device from a fresh start: activate through the UI, log
 * in, then act while the test queues work on the server through AppHost.admin. Server replies are
 * key=value lines; transaction() and result() pull single values from them with field(), so each
 * step can check what the server recorded (DELIVERED, ACCEPT, DENY). Shown text is read as a
 * Spanned so the markup's styles can be checked span by span. Config changes go to
 * ConfigHolder.INSTANCE mid-test and affect only what happens after them. Every test must set
 * host, because the @After step stops it.
 */
package com.selrira.midapp.astdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.changepin.ChangePinActivity;
import com.selrira.midapp.astdemo.gui.devicename.DeviceNameActivity;
import com.selrira.midapp.astdemo.gui.displaymessage.DisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.transaction.TransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.EnterPinActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The session jobs of the software device, each from the app's start (transaction, PIN
 * authorization, change PIN, device name, display message, background, SDK
 * alerts), then the rules they rest on.
 */
@RunWith(AppHost.Runner.class)
public class SessionJobsTest {

    /**
     * The PIN set at activation; 654321 is used throughout as the wrong one.
     */
    private static final String PIN = "123456";
    /**
     * The dialog button every OK press in these tests goes through.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** The user activates "alice" through the activation screen; the login screen follows. */
    private AppHost activate() {
        // Assigned before activation, so @After can stop the host even if activation fails.
        host = AppHost.start(false);
        return host.activate("alice", "1234-5678-9012", PIN);
    }

    /** Activation and the first login: the device has no name yet, so its screen comes. */
    private AppHost login() {
        // The device has no name yet, so the first login stops at the name screen instead of the
        // portal.
        return activate().type(R.id.pin, PIN).click(R.id.btn_login).waitFor(DeviceNameActivity.class);
    }

    /** Logged in with the proposed device name: the portal. */
    private AppHost session() {
        // Unlike login(), logIn accepts the proposed device name, so this ends on the portal.
        return activate().logIn(PIN).waitFor(WebViewActivity.class);
    }

    /** Queues a transaction for alice on the server; returns its id. */
    private static String transaction(String text, boolean pin) {
        // The pin flag goes as the text true or false; the server's reply carries the new item's
        // id on its id= line.
        return field(AppHost.admin("/admin/transaction", "user", "alice", "text", text, "pin", "" + pin), "id");
    }

    /** What the server recorded for the item. */
    private static String result(String id) {
        // Values seen here are DELIVERED, ACCEPT and DENY.
        return field(AppHost.admin("/admin/result", "id", id), "result");
    }

    /**
     * Returns what follows the first line starting with key=, so "id" never matches an "idx="
     * line; for "id=7\nstatus=queued" and key id it gives "7".
     */
    private static String field(String answer, String key) {
        for (String line : answer.split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        // A missing key fails the test with the whole reply in the message.
        throw new AssertionError(key + " not in " + answer);
    }

    private Spanned text() {
        // The cast requires the screen to have set a Spanned text on R.id.text; a plain String
        // would throw here.
        return (Spanned) ((TextView) host.top().findViewById(R.id.text)).getText();
    }

    /**
     * Passes if any span of the type covers exactly the given text; where that text lies and what
     * other spans exist are not checked.
     */
    private void assertSpan(Spanned text, Class<?> type, String covered) {
        for (Object span : text.getSpans(0, text.length(), type)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(covered)) {
                return;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " over \"" + covered + "\" in \"" + text + "\"");
    }

    private void assertDialog(String text) {
        // On failure the message is the whole screen description, not only the dialog.
        assertTrue(host.describe(), host.dialogText().contains(text));
    }

    /**
     * A queued transaction shows its text; Accept, and Deny on another (one the inbox keeps,
     * with its own title and button labels), reach the server.
     */
    @Test
    public void transactionAcceptedAndDenied() {
        session();
        // The Java string holds the markup backslash-n-semicolon, which the screen must turn into
        // a real line break.
        String first = transaction("Pay 10 EUR\\n;to Bob", false);
        host.waitFor(TransactionActivity.class);
        assertEquals("Pay 10 EUR\nto Bob", text().toString());
        host.click(R.id.btn_accept).waitFor(WebViewActivity.class);
        assertEquals("ACCEPT", result(first));
        // A structured message: the text's %%amount%% is filled from the var named amount, 99, and
        // the format element gives the button labels.
        String second = transaction("<secMsg msgClass=\"Transaction\" msgType=\"Payment\" msgIcon=\"payment.png\">"
                + "<shortMsg>Payment</shortMsg><msgInfo>to Eve</msgInfo><msgText>Pay %%amount%% EUR to Eve</msgText>"
                + "<var name=\"amount\">99</var><format lbButton1=\"Yes\" lbButton2=\"No\"/></secMsg>", false);
        host.waitFor(TransactionActivity.class);
        // The description must show the short title and the filled text side by side.
        assertTrue(host.describe(), host.describe().contains("\"Payment\" \"Pay 99 EUR to Eve\""));
        assertTrue(host.describe(), host.describe().contains("<Yes> <No>"));
        host.click(R.id.btn_deny).waitFor(WebViewActivity.class);
        assertEquals("DENY", result(second));
    }

    /**
     * A transaction asking for the PIN: a wrong PIN is refused with the tries left, the right one
     * shows the text, which the user accepts; Cancel cancels.
     */
    @Test
    public void pinAuthorization() {
        session();
        String id = transaction("Pay 10 EUR", true);
        host.waitFor(EnterPinActivity.class).type(R.id.pin, "654321").click(R.id.btn_enter_pin_ok)
                .waitForDialog("Wrong PIN.");
        // One wrong PIN leaves 2 attempts.
        assertDialog("Attempts left: 2");
        host.clickDialog(OK).type(R.id.pin, PIN).click(R.id.btn_enter_pin_ok).waitFor(TransactionActivity.class);
        assertEquals("Pay 10 EUR", text().toString());
        // Shown but not answered yet: the server holds it as DELIVERED until Accept.
        assertEquals("DELIVERED", result(id));
        host.click(R.id.btn_accept).waitFor(WebViewActivity.class);
        assertEquals("ACCEPT", result(id));
        String cancelled = transaction("Pay 20 EUR", true);
        host.waitFor(EnterPinActivity.class).click(R.id.btn_enter_pin_cancel).waitFor(WebViewActivity.class);
        // Cancel at the PIN screen is recorded as a denial, not left open.
        assertEquals("DENY", result(cancelled));
    }

    /** The PIN changed from the menu; at the next login the old PIN is refused and the new one works. */
    @Test
    public void changePin() {
        session().menu(R.id.item_changepin).waitFor(ChangePinActivity.class)
                .type(R.id.chpin_currentpin, PIN).type(R.id.chpin_newpin, "246810")
                .type(R.id.chpin_newpin_reenter, "246810").click(R.id.btn_changepin)
                .waitForDialog("The PIN has been changed.").clickDialog(OK).waitFor(WebViewActivity.class)
                .menu(R.id.item_logout).waitFor(LoginActivity.class)
                .type(R.id.pin, PIN).click(R.id.btn_login).waitForDialog("Wrong PIN.");
        host.clickDialog(OK).type(R.id.pin, "246810").click(R.id.btn_login).waitFor(WebViewActivity.class);
    }

    /** After the first login the name screen, prefilled; a name too short is refused, a good one stored on the server. */
    @Test
    public void deviceName() {
        login();
        // The proposed name is Robolectric followed by exactly three digits.
        assertTrue(host.describe(), ((TextView) host.top().findViewById(R.id.init_device_name)).getText().toString()
                .matches("Robolectric[0-9]{3}"));
        // 2 characters, one under the 3-character minimum.
        host.type(R.id.init_device_name, "ab").click(R.id.btn_init_device_name);
        assertDialog("3 to 32 characters");
        // 33 characters, one over the 32-character maximum.
        host.clickDialog(OK).type(R.id.init_device_name, "x".repeat(33)).click(R.id.btn_init_device_name);
        assertDialog("3 to 32 characters");
        host.clickDialog(OK).type(R.id.init_device_name, "Alice's phone").click(R.id.btn_init_device_name)
                .waitForDialog("The device name has been changed.").clickDialog(OK).waitFor(WebViewActivity.class);
        // The server keeps the name form-encoded: the apostrophe becomes %27 and the space +.
        assertEquals("Alice%27s+phone", field(AppHost.admin("/admin/property", "user", "alice", "name", "KS.DeviceName"), "value"));
    }

    /** A message queued on the server is shown under its severity's title, formatted; OK returns to the portal. */
    @Test
    public void displayMessage() {
        session();
        // Bold markers around Maintenance; severity WARNING picks the title "Warning".
        AppHost.admin("/admin/message", "user", "alice", "text", "\\b;Maintenance\\b; tonight", "severity", "WARNING");
        host.waitFor(DisplayMessageActivity.class);
        assertEquals("Warning", ((TextView) host.top().findViewById(R.id.display_message_title)).getText().toString());
        assertEquals("Maintenance tonight", text().toString());
        // Only a style span exactly over Maintenance is required; its style is not checked here.
        assertSpan(text(), StyleSpan.class, "Maintenance");
        host.click(R.id.btn_accept).waitFor(WebViewActivity.class);
    }

    /** Sent to the background during a transaction and brought back, the session resumes (the default config). */
    @Test
    public void backgroundDuringTransactionResumes() {
        session();
        String id = transaction("Pay 10 EUR", false);
        // With the default config the transaction screen survives the round trip and still takes
        // the answer.
        host.waitFor(TransactionActivity.class).background().foreground();
        host.click(R.id.btn_accept).waitFor(WebViewActivity.class);
        assertEquals("ACCEPT", result(id));
    }

    /** An alert of the SDK's native core: its text and code, and the command's retry restarts the app. */
    @Test
    public void sdkAlert() {
        session();
        new SdkInterface().doAlert(1, 1, 101); // the server connection, not established
        host.waitForDialog("The app cannot connect to the server.");
        // The code shown is the second and third arguments joined by a dash: (1, 1, 101) gives
        // 1-101.
        assertDialog("Error code: 1-101");
        host.clickDialog(OK).waitFor(LoginActivity.class);
    }

    /**
     * The transaction text markup: \b; bold, \i; italic, \cX; colour, \CX; background, \sX; size,
     * \vX; spacing, \n; line break, \; nothing. With the inbox off the shown text is checked
     * against the text the SDK gave: as shown it is accepted; changed on the screen, it is refused
     * and sent as cancelled.
     */
    @Test
    public void transactionTextMarkupAndItsCheck() {
        session();
        ConfigHolder.INSTANCE.useInbox = false; // <useInbox>false</useInbox>
        // Traced: "Pay" bold (0-3), "10" italic (4-6), \n; a line break, \c1; colours from Bob to
        // the end, \v3; adds "\n\n" with its own size, \s2; sizes from IBAN on, \C4; backgrounds
        // from DE-12 on, and \; vanishes, joining DE-12 and 34.
        String markup = "\\b;Pay\\b; \\i;10\\i; EUR\\n;to \\c1;Bob\\v3;\\s2;IBAN \\C4;DE-12\\;34";
        String id = transaction(markup, false);
        host.waitFor(TransactionActivity.class);
        Spanned text = text();
        assertEquals("Pay 10 EUR\nto Bob\n\nIBAN DE-1234", text.toString());
        // The first style span found in 0-3, over "Pay", must be bold.
        assertEquals(Typeface.BOLD, ((StyleSpan) text.getSpans(0, 3, StyleSpan.class)[0]).getStyle());
        assertEquals(Typeface.ITALIC, ((StyleSpan) text.getSpans(4, 6, StyleSpan.class)[0]).getStyle());
        // Colour, size and background markers have no closing marker here, so each span runs to
        // the end of the text.
        assertSpan(text, android.text.style.ForegroundColorSpan.class, "Bob\n\nIBAN DE-1234");
        assertSpan(text, android.text.style.AbsoluteSizeSpan.class, "\n\n");
        assertSpan(text, android.text.style.AbsoluteSizeSpan.class, "IBAN DE-1234");
        assertSpan(text, android.text.style.BackgroundColorSpan.class, "DE-1234");
        host.click(R.id.btn_accept).waitFor(WebViewActivity.class);
        assertEquals("ACCEPT", result(id));

        String changed = transaction(markup, false);
        host.waitFor(TransactionActivity.class);
        ((TextView) host.top().findViewById(R.id.text)).setText("Pay 1000 EUR to Eve");
        host.click(R.id.btn_accept).waitFor(WebViewActivity.class);
        assertEquals("The transaction text does not match. The transaction has been cancelled.", ShadowToast.getTextOfLatestToast());
        // The refused accept is sent as a denial.
        assertEquals("DENY", result(changed));
    }

    /**
     * Screens queued while the UI is inactive: a transaction that arrives while the device-name
     * screen is back on top (after another transaction) waits, and comes once the name is set.
     */
    @Test
    public void queuedScreensWhileUiInactive() {
        login();
        String first = transaction("Pay 10 EUR", false);
        // Accepting the first transaction brings back the device-name screen that was on top
        // before it.
        host.waitFor(TransactionActivity.class).click(R.id.btn_accept).waitFor(DeviceNameActivity.class);
        assertEquals("ACCEPT", result(first));
        String second = transaction("Pay 20 EUR", false);
        // Waits for the server to report the second transaction delivered, then settles so the app
        // has handled it.
        host.waitFor(h -> "DELIVERED".equals(result(second)), "the second transaction delivered").settle();
        // Though delivered, the transaction must not have replaced the name screen.
        assertTrue(host.describe(), host.top() instanceof DeviceNameActivity);
        // The name is saved as prefilled; only after its dialog is dismissed does the queued
        // transaction come up.
        host.click(R.id.btn_init_device_name).waitForDialog("changed").clickDialog(OK)
                .waitFor(h -> h.describe().contains("Pay 20 EUR"), "the queued transaction")
                .click(R.id.btn_accept).waitFor(WebViewActivity.class);
        assertEquals("ACCEPT", result(second));
    }

    /**
     * The saved-state alert at the next start: sent to the background during login, the app
     * closes and tells so; without resume after background (the config's
     * useResumeAfterBackground false) the same during a transaction, which is cancelled.
     */
    @Test
    public void backgroundSavesStateForTheNextStart() {
        activate().type(R.id.pin, PIN);
        // Clicked on the view itself so the app goes to the background right after the tap, while
        // the login is still running.
        host.top().findViewById(R.id.btn_login).performClick();
        // top() null means no activity is left: the app closed itself.
        host.background().waitFor(h -> h.top() == null, "the app closed").relaunch()
                .waitForDialog("You have been logged out because the app went to the background.");
        // After the saved-state alert, login works again and continues as a first login.
        host.clickDialog(OK).type(R.id.pin, PIN).click(R.id.btn_login).waitFor(DeviceNameActivity.class)
                .click(R.id.btn_init_device_name).waitForDialog("changed").clickDialog(OK).waitFor(WebViewActivity.class);
        ConfigHolder.INSTANCE.useResumeAfterBackground = false; // <useResumeAfterBackground>false</useResumeAfterBackground>
        transaction("Pay 10 EUR", false);
        // With resume after background off, a transaction is also lost, and the next start reports
        // it cancelled.
        host.waitFor(TransactionActivity.class).background().waitFor(h -> h.top() == null, "the app closed")
                .relaunch().waitForDialog("The transaction has been cancelled.");
    }

    /**
     * The alert commands: a pair that ErrorCode does not list gets the general text with its code
     * and a retry; the virtual device's PIN blocked gets its text, and OK starts over at login.
     */
    @Test
    public void sdkAlertCommands() {
        session();
        // The pair (99, 1) is not in the app's list, so the general text is shown with code 99-1.
        new SdkInterface().doAlert(1, 99, 1);
        host.waitForDialog("An unexpected error occurred.");
        assertDialog("Error code: 99-1");
        host.clickDialog(OK).waitFor(LoginActivity.class);
        // The pair (500, 30) is the blocked PIN of the virtual device, which has its own text.
        new SdkInterface().doAlert(1, 500, 30);
        host.waitForDialog("Too many wrong attempts. The app is locked.");
        host.clickDialog(OK).waitFor(LoginActivity.class);
    }
}
