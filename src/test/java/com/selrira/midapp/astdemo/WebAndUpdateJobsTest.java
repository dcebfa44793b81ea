/*
 * Runs the web and update jobs from a fresh start, with WebView not rendering: a page counts as
 * the URL last loaded into the WebView inside the top screen's container. Link taps and downloads
 * are played by calling the WebViewClient and DownloadListener the app set on that WebView, then
 * settling. Intents the app sends out of itself are read from host.outside in order, and
 * installBrowser decides whether an http(s) view intent has anywhere to go. Server state (users,
 * updates, files) is set through admin calls or putFile before the step that needs it.
 */
package com.selrira.midapp.astdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selrira.midapp.astdemo.gui.BlockedDeviceActivity;
import com.selrira.midapp.astdemo.gui.MaintenanceActivity;
import com.selrira.midapp.astdemo.gui.MidAppWebView;
import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;
import com.selrira.midapp.astdemo.gui.devicename.DeviceNameActivity;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.update.UpdateActivity;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web and update jobs, each from the app's start. WebView renders nothing here: a
 * page is the URL loaded into the app's WebView; a tapped link and a started download are what
 * the WebView engine hands to the client and the download listener the app set.
 */
@RunWith(AppHost.Runner.class)
public class WebAndUpdateJobsTest {

    /**
     * The plain-HTTP server the app is set up to talk to; downloads over HTTPS use their own port.
     */
    private static final String SERVER = "http://127.0.0.1:" + AppHost.SERVER_PORT;

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** After login the portal opens with the login OTP; a document downloads over pinned HTTPS and opens. */
    @Test
    public void portalOpensWithLoginOtpAndDownloadsOverPinnedHttps() throws Exception {
        host = AppHost.start(false);
        login();
        // The prefilled device name is accepted as it is, to reach the portal.
        host.waitFor(DeviceNameActivity.class).click(R.id.btn_init_device_name).waitForDialog("device name has been changed")
                .clickDialog(DialogInterface.BUTTON_POSITIVE).waitFor(WebViewActivity.class);
        // The portal URL carries the login OTP as its user value:
        // "…/portal?user=12345678&nodeId=node-1" gives group 1 = 12345678.
        Matcher url = Pattern.compile(Pattern.quote(SERVER + "/portal?user=") + "(\\d{8})&nodeId=node-1")
                .matcher(shadowOf(page()).getLastLoadedUrl());
        assertTrue(shadowOf(page()).getLastLoadedUrl(), url.matches());
        // The OTP taken from the URL must still pass the server's check.
        assertTrue(AppHost.admin("/otp/check", "user", "alice", "otp", url.group(1)).startsWith("status=OK"));

        // Uses the port the HTTPS server reports, which the download URL below is built from.
        int port = BackendServer.startHttps(BackendServer.DEFAULT_HTTPS_PORT);
        byte[] document = "%PDF-1.4 statement".getBytes(StandardCharsets.US_ASCII);
        // Stores the document on the server before the app asks for it.
        putFile("statement.pdf", document);
        download("https://127.0.0.1:" + port + "/files/statement.pdf");
        // The first intent leaving the app must be the viewer for the downloaded file.
        Intent view = host.waitFor(h -> !h.outside.isEmpty(), "document viewer").outside.get(0);
        // The type must be application/pdf even though download() hands the engine
        // application/octet-stream.
        assertEquals("application/pdf", view.getType());
        // The file is offered through the app's own provider under downloads/ with its plain file
        // name.
        assertEquals("content://com.selrira.midapp.astdemo.provider/downloads/statement.pdf", view.getData().toString());
        // Reading the URI back through the content resolver must give the exact bytes served.
        assertArrayEquals(document, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData()).readAllBytes());
        // a query after the file name is not part of the saved file's name
        download("https://127.0.0.1:" + port + "/files/statement.pdf?v=2");
        // The second download must also leave as a PDF view, as the second intent.
        assertEquals("application/pdf", host.waitFor(h -> h.outside.size() > 1, "document viewer").outside.get(1).getType());
    }

    /** The new-user link opens the in-app browser; a whitelisted link goes on to the browser, Close returns. */
    @Test
    public void newUserPageOpensInAppBrowser() {
        // Without an app for http(s) views, the whitelisted link could not leave the app.
        installBrowser();
        host = AppHost.start(false).waitFor(SoftwareActivationActivity.class).menu(R.id.item_new_user).waitFor(MidAppWebView.class);
        assertEquals(SERVER + "/new-user", shadowOf(page()).getLastLoadedUrl());

        // true means the app handled the link itself instead of letting the WebView load it.
        assertTrue(tapLink(SERVER + "/new-user/form"));
        assertEquals(SERVER + "/new-user/form", host.outside.get(0).getDataString());
        // Close leaves the in-app browser for the screen it came from.
        host.menu(R.id.item_close).waitFor(SoftwareActivationActivity.class);
    }

    /** A bundle whose server is in maintenance shows the maintenance page; its close command returns. */
    @Test
    public void maintenancePageShowsUntilItsCloseCommand() {
        // Must be written before start so the app reads this bundle at start; commit writes it
        // synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("selrira_ast_demoapp", 0).edit()
                .putString("CONFIG_BUNDLE", "config-maintenance").commit();
        host = AppHost.start(false).waitFor(MaintenanceActivity.class);
        assertEquals(SERVER + "/maintenance", shadowOf(page()).getLastLoadedUrl());

        // The special close command is taken over as a link, not loaded.
        assertTrue(tapLink("https://vendor.example/SpecialCommand/closeWebBrowser"));
        // Settles after reaching activation, so the assert sees the screen that stays.
        host.waitFor(SoftwareActivationActivity.class).settle();
        assertTrue(host.describe(), host.top() instanceof SoftwareActivationActivity);
    }

    /** A screen wider than the config allows (smallest width above 600 dp) gets the blocked-device screen. */
    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletIsBlocked() {
        // Settles so the assert below sees the final stack after start.
        host = AppHost.start(false).waitFor(BlockedDeviceActivity.class).settle();
        assertTrue(host.top().findViewById(R.id.btn_exit).isShown());
        // No activation screen may have been opened at any point, not only at the end.
        assertFalse(String.join("\n", host.screens()), String.join("\n", host.screens()).contains("SoftwareActivation"));
    }

    /** An update available at login: the update screen with its expiry; no app for the info link (900); Later goes on. */
    @Test
    public void availableUpdateAtLogin() {
        host = AppHost.start(false);
        // Version * matches any app version; expires 7200 shows as 2 hours (7200 / 3600).
        AppHost.admin("/admin/update", "version", "*", "update", "AVAILABLE", "updateUrl", SERVER + "/app",
                "infoUrl", SERVER + "/notes", "expires", "7200");
        login();
        host.waitFor(UpdateActivity.class);
        assertTrue(host.describe(), host.describe().contains("\"This version can be used for 2 hours more.\" \"More information:\""));
        // No browser is installed in this test, so the info link has nowhere to open.
        host.click(R.id.update_info_link).waitForDialog("The information page cannot be opened.");
        // Here the right button goes on (Later), and the login continues to the name screen.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE).click(R.id.btn_update_right).waitFor(DeviceNameActivity.class);
    }

    /** The necessary update refuses the activation: Quit or Update, no expiry; Update opens the update address. */
    @Test
    public void necessaryUpdateRefusesActivation() {
        installBrowser();
        host = AppHost.start(false).waitFor(SoftwareActivationActivity.class);
        // Set after start and before activation, so the activation request meets it.
        AppHost.admin("/admin/update", "version", "*", "update", "NECESSARY", "updateUrl", SERVER + "/app", "expires", "7200");
        activate();
        host.waitFor(UpdateActivity.class);
        // A necessary update shows no expiry and only Quit and Update.
        assertTrue(host.describe(), host.describe().contains("\"Please update the app to go on.\" <Quit> <Update> \"MidApp\""));
        host.click(R.id.btn_update_right).waitFor(h -> !h.outside.isEmpty(), "browser");
        // Update opens the update address in the installed browser.
        assertEquals(SERVER + "/app", host.outside.get(0).getDataString());
    }

    /** The whitelist: a link or download off it is refused (err_url_blocked, then a restart); no browser, no leaving; not http, 1300. */
    @Test
    public void whitelistRefusals() {
        host = AppHost.start(false).waitFor(SoftwareActivationActivity.class).menu(R.id.item_new_user).waitFor(MidAppWebView.class);
        // A whitelisted link is handled, but with no browser installed nothing leaves the app.
        assertTrue(tapLink(SERVER + "/terms"));
        assertTrue(host.settle().outside.isEmpty());

        // An address off the list is shown in the refusal dialog after a line break and a space.
        assertTrue(tapLink("http://example.org/"));
        host.waitForDialog("This address may not be opened:\n http://example.org/");
        // Port 8481 is not on the list, so the download is refused the same way.
        download("http://127.0.0.1:8481/files/statement.pdf");
        host.waitForDialog("This address may not be opened:\n http://127.0.0.1:8481/files/statement.pdf");
        // OK on the refusal restarts the app at the activation screen.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE).waitFor(SoftwareActivationActivity.class);

        // Opened directly through the flow controller from the top screen; an ftp address is not
        // valid.
        AppFlowController.INSTANCE.openWebView("ftp://127.0.0.1/new-user", host.top());
        host.waitForDialog("The web address is not valid.").clickDialog(DialogInterface.BUTTON_POSITIVE).waitFor(SoftwareActivationActivity.class);
        // None of the refusals may have sent an intent out of the app.
        assertTrue(host.outside.isEmpty());
    }

    private void activate() {
        // The server must know the user and activation code before the form is sent.
        AppHost.admin("/admin/user", "user", "alice", "code", "1234-5678-9012");
        host.waitFor(SoftwareActivationActivity.class).type(R.id.init_userid, "alice").type(R.id.init_actnumber, "1234-5678-9012")
                .type(R.id.init_pin, "123456").type(R.id.init_pin_reenter, "123456").click(R.id.btn_activation);
    }

    private void login() {
        activate();
        // Activation ends on a success dialog, then login with the same PIN.
        host.waitForDialog("The app has been activated.").clickDialog(DialogInterface.BUTTON_POSITIVE)
                .waitFor(LoginActivity.class).type(R.id.pin, "123456").click(R.id.btn_login);
    }

    /** The WebView the top screen shows in its container. */
    private WebView page() {
        // Requires the WebView to be the first child of the top screen's webView container.
        return (WebView) ((ViewGroup) host.top().findViewById(R.id.webView)).getChildAt(0);
    }

    /** The user taps a link on the page: the engine asks the page's client. */
    private boolean tapLink(String url) {
        // Calls the client the app set, as the engine would for a tapped link, then settles before
        // returning its answer.
        boolean handled = shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url);
        host.settle();
        return handled;
    }

    /** The page starts a download: the engine hands it to the download listener. */
    private void download(String url) {
        // Hands over the URL with empty user agent and content disposition, an octet-stream type
        // and zero length.
        shadowOf(page()).getDownloadListener().onDownloadStart(url, "", "", "application/octet-stream", 0);
        host.settle();
    }

    private static void installBrowser() {
        // An activity in an unrelated package, added only if missing, then given an intent filter
        // for http and https views.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            // The package-manager shadow declares a checked exception; it is rethrown unchecked so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A file for the server's /files/NAME: the raw body of a POST to /admin/files/NAME. */
    private static void putFile(String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/admin/files/" + name).openConnection();
        // Turning output on makes HttpURLConnection send a POST, with the data as the raw body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        // Reading the response code sends the request; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }
}
