/*
 * Runs a camera preview and scans each frame for barcodes with ZBar, then passes the decoded
 * content as a challenge to OtpActivity. A static block loads the iconv and zbarjni native
 * libraries when the class is first loaded and falls back to NativeLibLoader if System.loadLibrary
 * fails. onResume opens the camera, sets its display orientation and attaches it to a
 * CameraPreview, onPreviewFrame decodes frames, and onPause releases the camera. The shared
 * appState.pinChanged flag gates the work: frames are decoded and autofocus repeats only while it
 * is true, handling or rejecting a code clears it, and onResume and rescanListener set it again.
 */
package com.selrira.midapp.astdemo.gui.offline;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.main.CameraPreview;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.midapp.astdemo.util.NativeLibLoader;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class OfflineScanActivity extends Activity implements Camera.PreviewCallback {
    static {
        Logger.logWithException(2, "Trying to load library iconv with System.loadLibrary()...", null);
        try {
            System.loadLibrary("iconv");
            Logger.logWithException(2, "iconv library loaded successfully with System.loadLibrary().",
                    null);
        } catch (UnsatisfiedLinkError e) {
            Logger.logWithException(2,
                    "System.loadLibrary() not working for iconv. USING WORKAROUND...", null);
            boolean result = NativeLibLoader.loadLibrary(MainActivity.resumedActivity, "iconv");
            Logger.logWithException(2,
                    "LibraryLoaderHelper.tryLoadLibraryUsingWorkaround() for iconv completed with result: " + result, null);
        }
        // zbarjni is loaded after iconv. A failure of either load is only logged, so class loading
        // continues in any case.
        Logger.logWithException(2, "Trying to load library zbarjni with System.loadLibrary()...", null);
        try {
            System.loadLibrary("zbarjni");
            Logger.logWithException(2, "zbarjni library loaded successfully with System.loadLibrary().",
                    null);
        } catch (UnsatisfiedLinkError e) {
            Logger.logWithException(2,
                    "System.loadLibrary() not working for zbarjni. USING WORKAROUND...", null);
            boolean result = NativeLibLoader.loadLibrary(MainActivity.resumedActivity, "zbarjni");
            Logger.logWithException(2,
                    "LibraryLoaderHelper.tryLoadLibraryUsingWorkaround() for zbarjni completed with result: " + result, null);
        }
    }

    /**
     * Non-null only between onResume opening it and onPause releasing it.
     */
    private Camera camera;
    /**
     * Created on each resume and used to schedule the repeating autofocus.
     */
    private Handler handler;
    private ImageScanner scanner;
    private CameraPreview cameraController;

    private AppState appState = AppState.INSTANCE;
    private AppFlowController navigator = AppFlowController.INSTANCE;
    private boolean active = true;

    /**
     * Builds a new scanner with density 3 on both axes for all symbol types (symbol 0). When the
     * SCAN_MODES int array extra is present, all types are first disabled and only the listed ones
     * are re-enabled. Without it, the library defaults apply.
     */
    public final void configureScanner() {
        scanner = new ImageScanner();
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // Optional restriction to the symbol types passed by the caller.
        final int[] symbolSet = getIntent().getIntArrayExtra("SCAN_MODES");
        if (symbolSet != null) {
            scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
            for (final int symbol : symbolSet) {
                scanner.setConfig(symbol, Config.ENABLE, 1);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reruns the resume setup with a new layout and a new CameraPreview. The existing camera
        // is reused, because onResume opens one only when none is held.
        onResume();
    }

    @SuppressLint("NewApi")
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState.activityStack.add(this);
        setupNavigation(this, R.string.menu_offline_scan);
        // Only smartphones are locked to portrait, which matches the fixed 90 degree preview
        // rotation chosen in onResume.
        if (this.getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            final int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        try {
            final MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.session_menu, menu);
        } catch (Exception e) {
            Logger.logWithException(3, "on create options menu failed offline scan.", e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back always logs off and closes the app, and returning true consumes the key.
            appState.currentStep = FlowStep.LOGGING_OFF;
            navigator.closeApp(UiEvent.OFFLINE_SCAN_ACTIVITY_ON_KEY_DOWN);
            return true;
        default:
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            final int id = item.getItemId();

            if (id == R.id.item_settings) {
                navigator.startActivityOfClass(this, ConfigActivity.class);
            } else if (id == R.id.item_info) {
                navigator.startActivityOfClass(this, AboutActivity.class);
            } else if (id == R.id.item_otp) {
                navigator.startActivityOfClass(this, OtpActivity.class);
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on options item selected failed offline scan.", e);
        }
        return true;
    }

    @Override
    protected final void onPause() {
        // The preview loses its camera reference and the focus and frame callbacks are removed
        // before the camera is stopped and released. Setting the field to null lets the next
        // onResume open a new camera.
        if (camera != null) {
            cameraController.setCamera(null);
            camera.cancelAutoFocus();
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        try {
            settingsItem.setVisible(true);
            infoItem.setVisible(true);
        } catch (Exception e) {
            Logger.logWithException(3, "on prepare options menu failed offline scan.", e);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public final void onPreviewFrame(final byte[] data, final Camera camera) {
        // Frames that arrive while the flag is false, for example after a code was handled, are
        // ignored.
        if (appState.pinChanged) {
            final Camera.Size size = camera.getParameters().getPreviewSize();
            // Y800 is single-channel grayscale, so ZBar reads only the luminance plane at the
            // start of the preview buffer.
            final Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);
            // A non-zero result means at least one symbol was found.
            if (scanner.scanImage(barcode) != 0) {
                for (final Symbol symbol : scanner.getResults()) {
                    final String content = symbol.getData();
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            Logger.logWithException(1, "scanned: " + content, null);
                            // The challenge is taken from the last 44 characters of the code.
                            if (content.getBytes().length < 44) {
                                // A short code stops the preview and clears the flag.
                                // rescanListener restarts both when the alert is dismissed.
                                camera.stopPreview();
                                appState.pinChanged = false;
                                camera.cancelAutoFocus();
                                AlertDialogs.showAlert(R.string.err_wrong_qr_code, 600, rescanListener, false);
                                return;
                            }
                            // For example, a 50-character code gives a start index of 50 - 44 = 6,
                            // so characters 6 to 49 are stored as puk.
                            appState.puk = content.substring(content.length() - 44, content.length());
                            appState.pin = "qrcode";
                            // With local PIN verification the OTP screen opens immediately;
                            // otherwise the user must first confirm a message. Both paths pass the
                            // full content as CHALLENGE, not just the last 44 characters.
                            if (ConfigHolder.INSTANCE.localPinVerification) {
                                final Intent intent = new Intent(this, OtpActivity.class);
                                intent.putExtra("CHALLENGE", content);
                                startActivity(intent);
                                OfflineScanActivity.this.finish();
                            } else {
                                AlertDialogs.showMessageResource(R.string.challenge_scanned, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        final Intent intent = new Intent(OfflineScanActivity.this, OtpActivity.class);
                                        intent.putExtra("CHALLENGE", content);
                                        startActivity(intent);
                                        OfflineScanActivity.this.finish();
                                    }
                                }, false);
                            }
                            // Scanning stops as soon as the handoff is set up. Returning here
                            // ignores any further symbols in the same frame.
                            camera.stopPreview();
                            appState.pinChanged = false;
                            camera.cancelAutoFocus();
                            return;
                        } catch (Exception e) {
                            // If the exception happens before the flag is cleared, scanning goes
                            // on with the next frame.
                            Logger.logWithException(3, "preview frame failed offline scan.", e);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        active = true;
        try {
            setContentView(R.layout.qr_view);

            if (active) {
                // Scanning is enabled again on every resume, including after a configuration
                // change.
                appState.pinChanged = true;
                handler = new Handler();
                configureScanner();
                cameraController = new CameraPreview(this, this, this, autoFocusCallback);
                if (this.camera == null) {
                    // Camera.open() with no argument opens the first back-facing camera.
                    this.camera = Camera.open();
                }
                int displayOrientationInDegrees = 0;
                // Phones are fixed in portrait, so 90 degrees is used directly. Other devices
                // derive the angle from the display rotation and the mounting orientation of
                // camera 0.
                if (this.getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
                    displayOrientationInDegrees = 90;
                } else {
                    final Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(0, info);

                    final int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                    switch (rotation) {
                    case Surface.ROTATION_0:
                        displayOrientationInDegrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        displayOrientationInDegrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        displayOrientationInDegrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        displayOrientationInDegrees = 270;
                        break;
                    default:
                    }

                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // The front camera is mirrored. For example, orientation 270 with a
                        // display rotation of 90 gives (360 - (270 + 90) % 360) % 360 = 0.
                        displayOrientationInDegrees = (360 - (info.orientation + displayOrientationInDegrees) % 360) % 360;
                    } else {
                        // For example, a back camera with orientation 90 and a display rotation of
                        // 270 gives (90 - 270 + 360) % 360 = 180.
                        displayOrientationInDegrees = (info.orientation - displayOrientationInDegrees + 360) % 360;
                    }
                }
                this.camera.setDisplayOrientation(displayOrientationInDegrees);

                appState.pinChanged = true;
                cameraController.setCamera(this.camera);
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on resume failed offline scan.", e);
        }
    }

    /**
     * Dismissing the wrong-code alert re-enables scanning, restarts the preview that
     * onPreviewFrame stopped and restarts the autofocus loop. It uses the camera field, so the
     * camera must still be open.
     */
    public final DialogInterface.OnClickListener rescanListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            appState.pinChanged = true;
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        }
    };

    /**
     * Focuses again only while a camera is held and scanning is enabled. Once either condition
     * fails, the one-second loop ends until rescanListener starts a new focus call.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (camera != null && appState.pinChanged) {
                    camera.autoFocus(autoFocusCallback);
                }
            } catch (Exception e) {
                // The failure is logged without the exception, and the loop stops because no new
                // focus callback follows.
                Logger.logWithException(3, "auto focus failed", null);
            }
        }
    };

    // Re-triggers auto focus one second after each focus attempt.
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean success, final Camera camera) {
            // Schedules the next attempt 1000 ms later whether or not focusing succeeded, and
            // autoFocusRunnable decides whether to continue.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };
}
