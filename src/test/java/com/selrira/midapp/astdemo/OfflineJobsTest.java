/*
 * Runs each offline or QR job from a fresh start through AppHost: activate (and sometimes log in),
 * then drive screens by taps, typing, dialogs and waits. Offline cases stop BackendServer after
 * activation and relaunch, so the app falls back to its offline screens. The check helper resumes
 * the server and asks it to verify the OTP read from the screen. The scan helper plays the host's
 * part for camera screens: it fires the surface callbacks, reads the activity's camera, and feeds
 * one NV21 frame drawn from a ZXing QR matrix. Every test leaves host set, because the @After step
 * stops it.
 */
package com.selrira.midapp.astdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.offline.OfflineLoginActivity;
import com.selrira.midapp.astdemo.gui.offline.OfflineScanActivity;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.gui.transaction.TransactionActivity;
import com.selrira.midapp.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The offline and QR jobs, each from the app's start: offline login, OTP, offline
 * challenge scan, QR login and the message-sign screen. The server is made
 * unreachable by stopping it; camera frames come as the host delivers them (surface callbacks, then
 * the preview callback) holding a QR code made with ZXing.
 */
@RunWith(AppHost.Runner.class)
public class OfflineJobsTest {

    /**
     * The PIN given at activation; every other PIN typed here is a wrong one.
     */
    private static final String PIN = "123456";
    /**
     * 45 ASCII characters, so it clears the 44-byte minimum that the short-code case ("too short",
     * 9 characters) falls under.
     */
    private static final String CHALLENGE = "challenge-0123456789-0123456789-0123456789-01";

    /**
     * Set by activate() in every test and stopped after each one.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** No server at login → offline login; an empty PIN is refused (1400), the PIN gives an OTP the server accepts. */
    @Test
    public void offlineLoginWithPinGivesOtp() throws Exception {
        offline();
        // Nothing has been typed yet, so the empty PIN gives the not-entered dialog, which is
        // dismissed before the real PIN is typed.
        host.click(R.id.btn_continue_offline).waitForDialog(text(R.string.err_pin_not_entered))
                .clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.type(R.id.pin, PIN).click(R.id.btn_continue_offline).waitFor(OtpActivity.class);
        // The server's reply is read line by line, and only its first line must be exactly
        // status=OK.
        assertEquals("status=OK", check(otp()).split("\n")[0]);
    }

    /** A wrong offline PIN is refused with the tries left; Try again without the server comes back offline, and then the PIN works. */
    @Test
    public void offlineLoginRefusesWrongPinAndTriesAgain() throws Exception {
        offline();
        // 654321 differs from PIN, so the offline check refuses it.
        host.type(R.id.pin, "654321").click(R.id.btn_continue_offline).waitForDialog(text(R.string.err_wrong_pin));
        // After one wrong try the dialog must name 2 tries left, appended to the err_retries text
        // with a space.
        assertTrue(host.dialogText(), host.dialogText().contains(text(R.string.err_retries) + " 2"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE).click(R.id.btn_try_again);
        // Both conditions are waited for, so the PIN is typed only once the offline login screen
        // is back on top with Try again enabled.
        host.waitFor(h -> h.top() instanceof OfflineLoginActivity && h.top().findViewById(R.id.btn_try_again).isEnabled(), "offline login again");
        host.type(R.id.pin, PIN).click(R.id.btn_continue_offline).waitFor(OtpActivity.class);
        assertEquals(8, otp().length());
        // Restarts the server so the relaunch below can reach it; this test then ends online.
        BackendServer.resume(AppHost.SERVER_PORT);
        // Leaving and reopening the app with the server back must lead to the online login screen,
        // not the offline one.
        host.back().relaunch().waitFor(LoginActivity.class);
    }

    /** Without offline PIN the OTP screen asks for it: empty → 1500, a wrong one refused, the right one gives an OTP the server accepts. */
    @Test
    public void otpScreenAsksForPin() throws Exception {
        offlineWithoutPin();
        // With local PIN verification off the offline login asked nothing, so the OTP screen does
        // its own empty-PIN check here.
        host.click(R.id.btn_generate_otp).waitForDialog(text(R.string.err_pin_not_entered))
                .clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.type(R.id.pin, "654321").click(R.id.btn_generate_otp).waitForDialog(text(R.string.err_wrong_pin))
                .clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The OTP appears later than the tap, so the test waits until the field holds 8 characters
        // instead of reading it at once.
        host.type(R.id.pin, PIN).click(R.id.btn_generate_otp).waitFor(h -> otp().length() == 8, "an OTP");
        assertEquals("status=OK", check(otp()).split("\n")[0]);
        host.background().foreground(); // the PIN just used does not come back into the field
        assertEquals("", ((TextView) host.top().findViewById(R.id.pin)).getText().toString());
    }

    /** A scanned challenge → the OTP screen with it; a code under 44 bytes → alert 600. */
    @Test
    public void scannedChallengeGivesOtp() throws Exception {
        offlineWithoutPin();
        host.navigate(R.string.menu_offline_scan).waitFor(OfflineScanActivity.class);
        // 9 characters, under the 44-byte minimum, so the scan screen refuses it.
        scan("too short").waitForDialog(text(R.string.err_wrong_qr_code)).clickDialog(DialogInterface.BUTTON_POSITIVE);
        scan(CHALLENGE).waitForDialog(text(R.string.challenge_scanned)).clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(OtpActivity.class).type(R.id.pin, PIN).click(R.id.btn_generate_otp);
        host.waitFor(h -> otp().length() == 8, "an OTP");
        // The scanned challenge goes to the server as an extra pair, so the OTP is checked against
        // that challenge.
        assertEquals("status=OK", check(otp(), "challenge", CHALLENGE).split("\n")[0]);
    }

    /** A scanned login QR sends its nonce as KS.qrcodeNonce → the scanned view; a short code → 600; a nonce the server refuses → err_wrong_qr_code. */
    @Test
    public void qrLoginSendsNonce() throws Exception {
        login();
        // Permission is granted before the QR screen opens, so it can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.navigate(R.string.menu_qr_login).waitFor(QrLoginActivity.class);
        host.background().foreground(); // the camera released at the pause opens again
        scan("too short").waitForDialog(text(R.string.err_wrong_qr_code)).clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Long enough to pass the length check but never issued by the server, so the login is
        // refused with the same dialog.
        scan("fzZvG46wKpDK74TTGbGNRBQdO6lcKM9Mf-nph-tAJic=").waitForDialog(text(R.string.err_wrong_qr_code))
                .clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Asks the server for a fresh nonce, takes the text after "nonce=", trims the line end and
        // URL-decodes it, so the QR holds the raw value.
        String nonce = URLDecoder.decode(AppHost.admin("/admin/nonce").split("nonce=")[1].trim(), "UTF-8");
        // The scanned view is recognised only by having a btn_scan button on the top screen.
        scan("https://127.0.0.1:8480/qr?" + nonce).waitFor(h -> h.top().findViewById(R.id.btn_scan) != null, "the scanned view");
        // The server must report the nonce used, and used by alice, the user logged in on this
        // device.
        assertTrue(AppHost.admin("/admin/nonce/result", "nonce", nonce).contains("used=true\nuser=alice"));
    }

    /** The message-sign screen waits with its text, a queued transaction opens over it, and inactivity restarts the app. */
    @Test
    public void messageSignWaitsForTransactions() throws Exception {
        login();
        host.navigate(R.string.menu_message_sign).waitFor(MessageSignActivity.class);
        // The waiting screen shows the signing address as plain text.
        assertEquals("http://127.0.0.1:8480/sign", ((TextView) host.top().findViewById(R.id.dlg_waiting_url)).getText().toString());
        AppHost.admin("/admin/transaction", "user", "alice", "text", "Pay 10 EUR");
        assertTrue(host.waitFor(TransactionActivity.class).describe(), host.describe().contains("\"Pay 10 EUR\""));
        ConfigHolder.INSTANCE.appInactivityTimeout = 1; // the countdown starts again with the screen's next resume
        // Accepting returns to the message-sign screen, whose resume starts the shortened
        // countdown.
        host.click(R.id.btn_accept).waitFor(MessageSignActivity.class);
        // When the countdown runs out, the app goes back to login and explains why in a dialog.
        host.waitFor(LoginActivity.class).waitForDialog(text(R.string.err_session_inactiv));
    }

    /** Starts the app and activates alice's software device; ends on the login screen. */
    private void activate() {
        // Activation needs the server, so offline cases stop it only after this.
        host = AppHost.start(false).activate("alice", "1234-5678-9012", PIN);
    }

    private void login() {
        activate();
        // After logIn the portal screen must come up before the test goes on.
        host.logIn(PIN).waitFor(WebViewActivity.class);
    }

    /** The server goes away; the user closes the app and opens it again: the offline login screen. */
    private void offline() {
        activate();
        // The server stays stopped until check() or a test resumes it on the same port.
        BackendServer.stop();
        // Back leaves the app and relaunch starts it again; with no server reachable, that start
        // lands on offline login.
        host.back().relaunch().waitFor(OfflineLoginActivity.class);
    }

    /** As offline(), with the config's local PIN verification off (the offline login asks no PIN); continues to the OTP screen. */
    private void offlineWithoutPin() {
        offline();
        // Changes the shared config object directly; the next line brings the screen through a
        // pause and resume before Continue is tapped.
        ConfigHolder.INSTANCE.localPinVerification = false;
        host.background().foreground().click(R.id.btn_continue_offline).waitFor(OtpActivity.class);
    }

    /** The host shows the camera's surface, then hands the preview callback a frame holding a QR code of the text. */
    private AppHost scan(String text) throws Exception {
        // Requires the top screen to be a camera screen with a camerapreview SurfaceView.
        SurfaceView view = host.top().findViewById(R.id.camerapreview);
        // The fake holder collects the callbacks the activity registered on the view.
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(false));
        // The proxy answers getSurface with a real Surface object and passes every other holder
        // call to the fake holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("getSurface") ? surface : m.invoke(fake, a));
        // Iterates over a copy, so a callback that adds or removes callbacks cannot disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
            // The surface is reported created, then sized to the view's own width and height, in
            // that order, as a host would do.
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
        // Reads the activity's private field named camera; it must already hold an open Camera,
        // which happens during the surface callbacks above.
        Field field = host.top().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(host.top());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR is a square as large as the shorter side: a 640x480 preview gives a 480x480 code.
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size grey plane, then half as many colour bytes: 640x480 gives 307200
        // + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: the grey plane, then colour
        // Everything starts at 0xff, so the grey plane is white wherever no dark module is drawn.
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Rows are width bytes apart, so the code is drawn into the top-left side-by-side
                // square of the grey plane: dark modules 0, light 0xff.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        // Delivers the frame to the preview callback the activity set on the camera.
        shadowOf(camera).invokePreviewCallback(frame);
        // Lets the app work through the frame before the caller waits for its reaction.
        return host.settle();
    }

    private String otp() {
        // Reads the OTP as shown; empty until one is generated.
        return ((TextView) host.top().findViewById(R.id.otp)).getText().toString();
    }

    /** The server back with what it knew; its check of alice's OTP. */
    private static String check(String otp, String... more) throws Exception {
        // After this the server stays running for the rest of the test.
        BackendServer.resume(AppHost.SERVER_PORT);
        // The array is grown to 4 + more.length: with "challenge", CHALLENGE it becomes 6 entries,
        // the last two still empty.
        String[] pairs = Arrays.copyOf(new String[] {"user", "alice", "otp", otp}, 4 + more.length);
        // Fills those trailing slots with the extra pairs in their given order.
        System.arraycopy(more, 0, pairs, 4, more.length);
        return AppHost.admin("/otp/check", pairs);
    }

    private static String text(int id) {
        // Texts are compared with the app's own resources, so the asserts follow whatever the
        // strings hold.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
