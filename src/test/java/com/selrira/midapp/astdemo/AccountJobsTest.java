package com.selrira.midapp.astdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.reactivation.ReactivateActivity;
import com.selrira.midapp.astdemo.state.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The software device's account jobs, each from the app's start: activation, login,
 * reactivation, deleting users, logout, restart and close; then the checks,
 * refusals, retry and lock messages they rest on.
 */
@RunWith(AppHost.Runner.class)
public class AccountJobsTest {

    private static final String PIN = "123456";

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** User id, activation number and PIN twice; the server registers the device; then login. */
    @Test
    public void activationRegistersTheDeviceAndOpensTheLogin() {
        start();
        activate("alice", "1234-5678-9012");
        assertEquals(List.of("alice"), users());
        assertTrue(host.describe(), host.top().findViewById(R.id.btn_login).isEnabled());
    }

    /** The activation's checks in their order (alerts 100, 101, 111, 102, 107, 103, 109), then the server's refusal. */
    @Test
    public void activationChecksItsInputsInOrderAndShowsTheServersRefusal() {
        start();
        alert(R.id.btn_activation, R.string.err_userid_not_entered);
        host.type(R.id.init_userid, "alice");
        alert(R.id.btn_activation, R.string.err_activation_number_not_entered);
        host.type(R.id.init_actnumber, "12345678");
        alert(R.id.btn_activation, R.string.err_activation_regex);
        host.type(R.id.init_actnumber, "9999-9999-9999");
        alert(R.id.btn_activation, R.string.err_pin_not_entered);
        host.type(R.id.init_pin, "12ab");
        alert(R.id.btn_activation, R.string.err_pin_regexp);
        host.type(R.id.init_pin, PIN);
        alert(R.id.btn_activation, R.string.err_pin_not_reentered);
        host.type(R.id.init_pin, PIN).type(R.id.init_pin_reenter, "654321");
        alert(R.id.btn_activation, R.string.err_pins_do_not_match);
        host.type(R.id.init_pin, PIN).type(R.id.init_pin_reenter, PIN);
        Activity refused = host.top();
        assertTrue(alert(R.id.btn_activation, R.string.err_wrong_credentials).contains(text(R.string.app_not_activated)));
        host.waitFor(h -> h.top() instanceof SoftwareActivationActivity && h.top() != refused, "the app restarted");
    }

    /** The back key closes the SDK under the activation screen; back from the background, it starts again and activates. */
    @Test
    public void theBackKeyClosesTheActivationScreenUntilTheUserReturns() {
        start();
        host.backKey();
        host.waitFor(h -> !AppState.INSTANCE.initialized, "the SDK closed");
        host.background().foreground();
        host.waitFor(h -> AppState.INSTANCE.initialized, "the SDK started again");
        activate("alice", "1234-5678-9012");
    }

    /** The right PIN logs in; a new device names itself, then the default page (the portal). */
    @Test
    public void loginWithTheRightPinOpensTheDefaultPage() {
        start();
        activate("alice", "1234-5678-9012");
        loginToDefaultPage(PIN);
    }

    /** The login's rules: an empty PIN (500), wrong PINs with the tries left, the last one, then the lock. */
    @Test
    public void wrongPinsCountDownAndTheThirdLocksTheDevice() {
        start();
        activate("alice", "1234-5678-9012");
        alert(R.id.btn_login, R.string.err_pin_not_entered);
        for (String left : new String[] {text(R.string.err_retries) + " 2", text(R.string.err_retries) + " 1",
                text(R.string.err_max_retries)}) {
            host.type(R.id.pin, "000000");
            String shown = alert(R.id.btn_login, R.string.err_wrong_pin);
            assertTrue(shown, shown.contains(text(R.string.app_not_logged_in)) && shown.contains(left));
        }
        for (int i = 0; i < 2; i++) { // locked, also for the SDK started again
            host.type(R.id.pin, PIN);
            alert(R.id.btn_login, R.string.err_app_retries_exceeded);
            host.waitFor(h -> h.top().findViewById(R.id.btn_login).isEnabled() && AppState.INSTANCE.waitDialog == null,
                    "the login after the SDK's restart");
        }
    }

    /** A blocked device is reactivated from the login menu with a new number and a new PIN. */
    @Test
    public void reactivationFromTheLoginMenuSetsANewPinAlsoForABlockedDevice() {
        start();
        activate("alice", "1234-5678-9012");
        for (int i = 0; i < 3; i++) {
            host.type(R.id.pin, "000000");
            alert(R.id.btn_login, R.string.err_wrong_pin);
        }
        AppHost.admin("/admin/user", "user", "alice", "code", "1111-2222-3333");
        reactivate("1111-2222-3333", "654321");
        host.waitForDialog(text(R.string.app_reactivated)).clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(LoginActivity.class);
        loginToDefaultPage("654321");
    }

    /** The reactivation's rules: the checks (700, 705) and an unknown number refused by the server, which restarts the app. */
    @Test
    public void reactivationChecksItsInputsAndShowsTheServersRefusal() {
        start();
        activate("alice", "1234-5678-9012");
        host.menu(R.id.item_reactivate).waitFor(ReactivateActivity.class);
        alert(R.id.btn_reactivate_activate, R.string.err_activation_number_not_entered);
        host.type(R.id.reactivate_actnumber, "1111-2222-3333").type(R.id.reactivate_pin, PIN)
                .type(R.id.reactivate_pin_reenter, "654321");
        alert(R.id.btn_reactivate_activate, R.string.err_pins_do_not_match);
        host.backKey().waitFor(LoginActivity.class);
        Activity login = host.top();
        reactivate("9999-9999-9999", "654321");
        host.waitForDialog(text(R.string.err_wrong_credentials)).clickDialog(DialogInterface.BUTTON_POSITIVE);
        restartedLogin(login);
        loginToDefaultPage(PIN);
    }

    /** Deleting a user shrinks the login list; deleting all restarts the app to the activation. */
    @Test
    public void deletingUsersShrinksTheListAndTheLastRestartsToActivation() {
        start();
        activate("alice", "1111-1111-1111");
        assertFalse(host.menuShows(R.id.item_delete_all_users));
        requestActivation();
        activate("bob", "2222-2222-2222");
        requestActivation();
        activate("carol", "3333-3333-3333");
        assertEquals(List.of("alice", "bob", "carol"), users());

        ((Spinner) host.top().findViewById(R.id.userIdList)).setSelection(1, false);
        host.settle().menu(R.id.item_delete_user).waitForDialog("bob").clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitForDialog(text(R.string.usered_deleted)).clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("alice", "carol"), users());

        host.menu(R.id.item_delete_all_users).clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitForDialog(text(R.string.usered_deleted)).clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(SoftwareActivationActivity.class);
        activate("dave", "4444-4444-4444");
        assertEquals(List.of("dave"), users());
    }

    /** Logout from the menu restarts the app to the login; the back key closes the SDK until the user returns. */
    @Test
    public void logoutRestartsTheAppAndTheBackKeyClosesItUntilTheUserReturns() throws Exception {
        start();
        activate("alice", "1234-5678-9012");
        Activity login = host.top();
        loginToDefaultPage(PIN);
        host.menu(R.id.item_logout);
        restartedLogin(login);
        assertEquals("LOGGED_OUT", AppState.INSTANCE.loginState.name());
        // the handlers work through the new main screen, not the one the restart closed
        Activity main = AppState.INSTANCE.activityStack.get(0);
        assertSame(main, field(HandlerRegistry.getInstance(), "activity"));
        assertSame(main, field(HandlerRegistry.getInstance().getLoginHandler(), "activity"));

        host.backKey();
        host.waitFor(h -> !AppState.INSTANCE.initialized, "the SDK closed");
        assertTrue(host.top() instanceof LoginActivity);
        host.background().foreground();
        host.waitFor(h -> AppState.INSTANCE.initialized, "the SDK started again");
        host.type(R.id.pin, PIN).click(R.id.btn_login).waitFor(WebViewActivity.class);
    }

    private void start() {
        host = AppHost.start(false).waitFor(SoftwareActivationActivity.class);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A new user with the activation number on the server, then typed in the activation screen as the user would. */
    private void activate(String user, String code) {
        host.activate(user, code, PIN).waitFor(h -> users().contains(user), "login for " + user);
    }

    /** The spinner's last entry asks for the activation of another user. */
    private void requestActivation() {
        Spinner spinner = (Spinner) host.top().findViewById(R.id.userIdList);
        spinner.setSelection(spinner.getCount() - 1, false);
        host.waitFor(SoftwareActivationActivity.class);
    }

    private void reactivate(String code, String pin) {
        host.menu(R.id.item_reactivate).waitFor(ReactivateActivity.class);
        host.type(R.id.reactivate_actnumber, code).type(R.id.reactivate_pin, pin).type(R.id.reactivate_pin_reenter, pin)
                .click(R.id.btn_reactivate_activate);
    }

    /** The login screen of the app started afresh (a new MainActivity below it). */
    private void restartedLogin(Activity before) {
        host.waitFor(h -> h.top() instanceof LoginActivity && h.top() != before
                && AppState.INSTANCE.activityStack.size() == 2, "the app started afresh");
    }

    private void loginToDefaultPage(String pin) {
        host.logIn(pin).waitFor(WebViewActivity.class);
        assertEquals("LOGGED_IN", AppState.INSTANCE.loginState.name());
    }

    /** Taps the button, expects the alert with the text, confirms it; returns what it showed. */
    private String alert(int button, int message) {
        String shown = host.click(button).waitForDialog(text(message)).dialogText();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        return shown;
    }

    /** The users the login screen offers, without its "request activation" entry. */
    private List<String> users() {
        List<String> users = new ArrayList<>();
        Spinner spinner = host.top() == null ? null : (Spinner) host.top().findViewById(R.id.userIdList);
        for (int i = 0; spinner != null && i < spinner.getCount() - 1; i++) {
            users.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return users;
    }
}
