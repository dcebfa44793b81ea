/*
 * Drives the app end to end under Robolectric through AppHost, which starts it, waits for screens,
 * taps, types and calls the server's admin endpoints. Each test builds a fresh host, and the
 * @After method stops it. Most tests first activate and log in a software user through
 * activateAndLogIn, then have the server send transactions or messages with AppHost.admin and
 * assert on the top screen's text from describe(). The private helpers find preferences,
 * list-dialog entries and inbox rows by key or visible text and settle the host after each tap, so
 * the next assertion sees the screen that tap produced.
 */
package com.selrira.midapp.astdemo;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.selrira.midapp.astdemo.fcm.AstDemoFirebaseMessagingService;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.about.LicenceActivity;
import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;
import com.selrira.midapp.astdemo.gui.displaymessage.DisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.transaction.TransactionActivity;
import com.selrira.midapp.astdemo.messenger.gui.InboxDisplayMessageActivity;
import com.selrira.midapp.astdemo.messenger.gui.InboxTransactionActivity;
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The other screens' jobs (settings, inbox, about, push), each from the app's start. */
@RunWith(AppHost.Runner.class)
public class AppScreensJobsTest {

    /**
     * Shared by activation, login and every admin call, so the user the server holds and the one
     * the app activates are the same.
     */
    private static final String USER = "alice";
    private static final String PIN = "123456";

    /**
     * Set by each test from AppHost.start and released in stop().
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** The settings screen offers the other config bundle; Back after choosing it restarts the app with it. */
    @Test
    public void settingsChangeTheConfigBundleAndTheAppRestartsWithIt() {
        // A fresh app opens on the software activation screen; settings are reached from its menu
        // before any activation.
        host = AppHost.start(false).waitFor(SoftwareActivationActivity.class).menu(R.id.item_settings).waitFor(ConfigActivity.class);
        // describe() lists the screen's texts as quoted strings in order, so this checks that the
        // two preference titles appear next to each other.
        assertTrue(host.describe(), host.describe().contains("\"Notification sound\" \"Screen after login\""));
        // Opens the list dialog of the bundle preference; pick then chooses the entry and settles.
        tapPreference("config_bundle");
        pick("hardware");
        assertTrue(host.describe(), host.describe().contains("\"Configuration in use: hardware\""));
        // Leaving settings restarts the app in the chosen bundle, whose first screen is the
        // hardware connect screen.
        host.backKey().waitFor(HardwareConnectActivity.class);
    }

    /** A transaction and a message in the inbox's format are listed, newest first, and shown in detail. */
    @Test
    public void inboxListsTheStoredTransactionAndMessageWithTheirDetails() {
        host = AppHost.start(false);
        // An empty tenant leaves the tenant field blank.
        activateAndLogIn("");
        receiveTransactionAndMessage();
        host.navigate(R.string.menu_message_list);
        String list = host.waitFor(MessageListActivity.class).describe();
        // (?s) lets .* cross line breaks; the message, received second, must come before the
        // transaction, which is the newest-first order.
        assertTrue(list, list.matches("(?s).*\"Maintenance\" \"to Bob\" .* \"Pay 10 EUR\" \"to Bob\".*"));
        tapRow("Pay 10 EUR", false);
        String details = host.waitFor(InboxTransactionActivity.class).describe();
        // The detail text has %%account%% replaced by the secMsg variable, and the response is the
        // Accept label tapped in receiveTransactionAndMessage.
        assertTrue(details, details.contains("\"Transfer 10 EUR to Bob\"") && details.contains("Your response: Accept"));
        // Back returns to the list so the second row can be tapped.
        host.backKey().waitFor(MessageListActivity.class);
        tapRow("Maintenance", false);
        assertTrue(host.describe(), host.waitFor(InboxDisplayMessageActivity.class).describe().contains("\"Down on Sunday\""));
    }

    /** Versions, tenant id and certificate serial on the about screen; the licence texts page by page. */
    @Test
    public void aboutShowsVersionTenantAndSerialAndPagesThroughTheLicences() {
        host = AppHost.start(false);
        activateAndLogIn("T-42");
        // settle lets the screen finish filling in before its text is read.
        String about = host.menu(R.id.item_info).waitFor(AboutActivity.class).settle().describe();
        assertTrue(about, about.contains("\"MidApp\" \"1.0.1\" \"T-42\" \"Device name:\" \"Robolectric"));
        // The serial has no fixed value to compare, so only a non-empty text is required.
        assertTrue(about, ((TextView) host.top().findViewById(R.id.dlg_about_serial_no)).getText().length() > 0);
        host.click(R.id.btn_license).waitFor(LicenceActivity.class);
        // Page order; the loop expects exactly these five pages.
        String[] licences = {"Security", "ezxml", "libcurl", "OpenSSL", "ZBar"};
        for (int i = 0; i < licences.length; i++) {
            assertTrue(host.describe(), host.describe().contains("\"" + licences[i] + " "));
            // The previous button shows from the second page on, the next button up to the fourth,
            // e.g. on page 0 only next, on page 4 only previous.
            assertEquals(i > 0, host.top().findViewById(R.id.btn_previous_license).isShown());
            assertEquals(i < licences.length - 1, host.top().findViewById(R.id.btn_next_license).isShown());
            // On the last page next is hidden, so no click is made.
            if (i < licences.length - 1) {
                host.click(R.id.btn_next_license);
            }
        }
        // One step back from the last page lands on the fourth, OpenSSL.
        host.click(R.id.btn_previous_license);
        assertTrue(host.describe(), host.describe().contains("\"OpenSSL "));
    }

    /** After login the HMS push token is registered on the server; a push message is notified and opens the app. */
    @Test
    public void pushTokenIsRegisteredAfterLoginAndAPushMessageIsNotified() {
        // Must be set before the app starts so it takes the HMS token path.
        HuaweiApiAvailability.setAvailable(true);
        host = AppHost.start(false);
        activateAndLogIn("");
        // Registration happens after login in the background, so the server is polled until the
        // property exists.
        host.waitFor(h -> property("KS.pushNotificationToken") != null, "push token on the server");
        // A prefix "HPK:" followed by 32 lower-case hex digits.
        assertTrue(property("KS.pushNotificationToken"), property("KS.pushNotificationToken").matches("HPK:[0-9a-f]{32}"));

        Notification notification = push("msg", "A payment waits for you");
        assertEquals("astDemochannelid", notification.getChannelId());
        // The channel the notification names must also have been created on the notification
        // manager.
        assertNotNull(notificationManager().getNotificationChannel("astDemochannelid"));
        assertEquals("A payment waits for you", shadowOf(notification).getContentText().toString());
        // The notification's tap intent targets MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The notification sound plays only while it is on; the screen chosen for after login opens after login. */
    @Test
    public void theSoundSettingAndTheDefaultViewTakeEffect() {
        // Every MediaPlayer the app creates adds its shadow here, so the test can count the sounds
        // played.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registers the default notification sound as a 500 ms medium, so a player using it can
        // prepare and start under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // The default screen is chosen in settings before activation, then Back leaves settings.
        host = AppHost.start(false).waitFor(SoftwareActivationActivity.class).menu(R.id.item_settings).waitFor(ConfigActivity.class);
        tapPreference("default_view");
        pick(host.top().getString(R.string.menu_message_sign));
        host.backKey();
        activateAndLogIn("");
        // After login the chosen message-sign screen opens.
        host.waitFor(MessageSignActivity.class);

        // The first transaction triggers the notification sound.
        AppHost.admin("/admin/transaction", "user", USER, "text", "Pay 5 EUR");
        host.waitFor(TransactionActivity.class).click(R.id.btn_accept).waitFor(MessageSignActivity.class);
        // Exactly one player, and it was started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        host.menu(R.id.item_settings).waitFor(ConfigActivity.class);
        // The tap turns the sound off, so the preference reports unchecked afterwards.
        assertFalse(tapPreference("cfg_play_notification"));
        host.backKey().waitFor(MessageSignActivity.class);
        AppHost.admin("/admin/transaction", "user", USER, "text", "Pay 6 EUR");
        host.waitFor(TransactionActivity.class);
        // Still one player: the second transaction created no new sound.
        assertEquals(1, players.size());
    }

    /** The inbox's search, its filter by kind (search within it) and the delete by long press, confirmed or not. */
    @Test
    public void inboxSearchFilterAndDelete() {
        host = AppHost.start(false);
        activateAndLogIn("");
        receiveTransactionAndMessage();
        host.navigate(R.string.menu_message_list);
        // The search matches the message's body "Down on Sunday" even in lower case, though its
        // short text is "Maintenance".
        host.waitFor(MessageListActivity.class).menu(R.id.item_search).type(R.id.messageList_editText_search, "sunday").settle();
        assertEquals(1, rows());
        assertTrue(host.describe(), host.describe().contains("\"Maintenance\""));
        // Clearing the search first lets the filter start from the full list.
        host.type(R.id.messageList_editText_search, "").menu(R.id.item_filter);
        // Picks the radio button labelled Transactions inside the latest dialog's view tree.
        AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadioButton.class, "Transactions").performClick();
        host.clickDialog(BUTTON_POSITIVE);
        assertEquals(1, rows());
        assertTrue(host.describe(), host.describe().contains("\"Showing only: transactions\"") && host.describe().contains("\"Pay 10 EUR\""));
        // The filter stays in force while searching: "sunday" only matches the message, which is
        // filtered out.
        host.type(R.id.messageList_editText_search, "sunday").settle();
        assertEquals(0, rows());
        // "bob" matches the transaction through its resolved info text.
        host.type(R.id.messageList_editText_search, "bob").settle();
        assertEquals(1, rows());

        tapRow("Pay 10 EUR", true);
        // Cancelling the confirmation keeps the row.
        host.waitForDialog("Delete this message?").clickDialog(BUTTON_NEGATIVE);
        assertEquals(1, rows());
        tapRow("Pay 10 EUR", true);
        // Confirming deletes it; one row is still listed, but not the transaction.
        host.clickDialog(BUTTON_POSITIVE);
        assertEquals(1, rows());
        assertFalse(host.describe(), host.describe().contains("Pay 10 EUR"));
    }

    /** A push message is notified under the key "message" as under "msg"; with both keys, or neither, nothing is. */
    @Test
    public void aPushMessageIsNotifiedOnlyWithOneOfItsTwoKeys() {
        host = AppHost.start(false).waitFor(SoftwareActivationActivity.class);
        // The key "message" is notified the same way as "msg".
        assertEquals("Your token is connected", shadowOf(push("message", "Your token is connected")).getContentText().toString());
        // Clears the first notification so the count below covers only the two later messages.
        notificationManager().cancelAll();
        // A message with both keys, and one with neither (only "text"), must post nothing.
        RemoteMessage both = new RemoteMessage.Builder("midapp@fcm.googleapis.com").addData("msg", "a").addData("message", "b").build();
        Robolectric.buildService(AstDemoFirebaseMessagingService.class).create().get().onMessageReceived(both);
        Robolectric.buildService(AstDemoFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("midapp@fcm.googleapis.com").addData("text", "c").build());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    // helpers

    /** Activates the software user (with the tenant id, if any) and logs in, naming the device when asked. */
    private void activateAndLogIn(String tenant) {
        // The tenant is typed before AppHost.activate fills in user, activation code and PIN.
        host.waitFor(SoftwareActivationActivity.class).type(R.id.init_tenant_id, tenant);
        host.activate(USER, "1111-2222-3333", PIN).logIn(PIN);
    }

    /** The server sends a transaction (accepted) and then a message (read), both in the inbox's format. */
    private void receiveTransactionAndMessage() {
        // The accept tap answers the transaction and the app returns to the portal.
        AppHost.admin("/admin/transaction", "user", USER, "text", secMsg("Transaction", "Payment", "Pay 10 EUR", "Transfer 10 EUR to %%account%%"));
        host.waitFor(TransactionActivity.class).click(R.id.btn_accept).waitFor(WebViewActivity.class);
        // The message is sent after the transaction, so it is the newest entry in the inbox.
        AppHost.admin("/admin/message", "user", USER, "text", secMsg("DisplayMessage", "Warning", "Maintenance", "Down on Sunday"));
        host.waitFor(DisplayMessageActivity.class).click(R.id.btn_accept).waitFor(WebViewActivity.class);
    }

    /**
     * Builds the inbox XML: msgClass from kind, msgType from type, the short and full texts, an
     * account variable that fills both %%account%% placeholders, and the two button labels;
     * arguments are inserted without escaping, so they must not contain XML markup characters.
     */
    private static String secMsg(String kind, String type, String shortText, String text) {
        return "<secMsg msgClass=\"" + kind + "\" msgType=\"" + type + "\" msgIcon=\"payment.png\"><shortMsg>" + shortText
                + "</shortMsg><msgInfo>to %%account%%</msgInfo><msgText>" + text + "</msgText><var name=\"account\">Bob</var>"
                + "<format lbButton1=\"Accept\" lbButton2=\"Deny\"/></secMsg>";
    }

    /** The user's property on the server, or null. */
    private static String property(String name) {
        // The answer is read from "value=" on and form-decoded, e.g. "value=a%27b+c" gives "a'b
        // c"; the offset 6 skips "value=" itself.
        String answer = AppHost.admin("/admin/property", "user", USER, "name", name);
        int at = answer.indexOf("value=");
        // Without "value=" in the answer, null means the property is not set.
        return at < 0 ? null : URLDecoder.decode(answer.substring(at + 6).trim(), StandardCharsets.UTF_8);
    }

    /** A push message with one data entry, delivered to the app's messaging service; returns the notification shown. */
    private Notification push(String key, String text) {
        // A fresh service instance handles each message, as the platform would deliver it.
        RemoteMessage message = new RemoteMessage.Builder("midapp@fcm.googleapis.com").addData(key, text).build();
        Robolectric.buildService(AstDemoFirebaseMessagingService.class).create().get().onMessageReceived(message);
        // Reads the notification posted under id 1, so this only finds one the app posts with that
        // id.
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        assertNotNull("no notification", notification);
        return notification;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the preference of the settings screen with that key; returns whether it is checked afterwards. */
    private boolean tapPreference(String key) {
        // Walks the preference list's adapter, where each item is a Preference, and matches its
        // key.
        ListView list = ((PreferenceActivity) host.top()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                // The click goes through the list with no row view, as the preference screen
                // handles the position.
                list.performItemClick(null, i, i);
                host.settle();
                // The item is read again after settling, and only a checkbox preference can report
                // checked; others return false.
                Object preference = list.getAdapter().getItem(i);
                return preference instanceof android.preference.CheckBoxPreference && ((android.preference.CheckBoxPreference) preference).isChecked();
            }
        }
        // The failure message carries the screen's text to show which preferences were there.
        throw new AssertionError("no preference " + key + ": " + host.describe());
    }

    /** Picks an entry of the list dialog on top. */
    private void pick(String entry) {
        // The latest dialog is taken as the list dialog; entries are compared by their string
        // form.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + ": " + host.dialogText());
    }

    /** Picks an entry of the top screen's drop-down in the action bar. */
    private int rows() {
        // Counts adapter items, not visible children, so rows off-screen are counted too.
        return ((ListView) host.top().findViewById(R.id.messageList_listView_messages)).getAdapter().getCount();
    }

    /** Taps (or long-presses) the inbox row that shows the text. */
    private void tapRow(String text, boolean longPress) {
        ListView list = host.top().findViewById(R.id.messageList_listView_messages);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter without a recycled view and searched for a
            // TextView showing the text.
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.find(row, TextView.class, text) != null) {
                if (longPress) {
                    // A long press calls the list's long-click listener directly with the found
                    // row.
                    list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
                } else {
                    list.performItemClick(row, i, i);
                }
                // Settling lets the opened screen or dialog appear before the caller goes on.
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + ": " + host.describe());
    }

    /** The first view of the type (showing the text, if given) in the tree, or null. */
}
