/*
 * Runs a camera screen that decodes QR codes with the ZBar scanner and stores the last 44
 * characters of a scanned code as login data on the shared AppState. The camera opens once camera
 * permission is granted, and frames arrive in onPreviewFrame. The shared pinChanged flag gates
 * both frame decoding and the one-second autofocus loop, so clearing it stops scanning until a
 * retry or a new scan sets it again. onPause releases the camera and marks it paused so onResume
 * can rebuild the preview, and an inactivity Timer restarts the app when it fires. The options
 * menu switches between a main view and two submenus through menuState, and the cancel buttons of
 * connecting dialogs disconnect hardware or restart the app depending on the certificate policy.
 */
package com.selrira.midapp.astdemo.gui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.midapp.astdemo.util.NativeLibLoader;
import com.selrira.midapp.astdemo.util.AppUtils;
import app.bridge.model.ProductType;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Activity for the QR-Code login screen
 */
public class QrLoginActivity extends Activity implements Camera.PreviewCallback {
	/**
	 * Shared singletons; the session flags read and written here (pinChanged, loginInProgress,
	 * savedStates and others) are the state this screen shares with the rest of the app.
	 */
	private AppState session = AppState.INSTANCE;
	private AppFlowController actions = AppFlowController.INSTANCE;
	private ConfigHolder settings = ConfigHolder.INSTANCE;
	/**
	 * Created by initScanner before each CameraPreview is built, since onPreviewFrame calls
	 * scanImage on it.
	 */
	private ImageScanner scanner;
	/**
	 * Null until opened in initializeCamera or scanAgainListener, and reset to null after each
	 * release in showScannedView or onPause.
	 */
	private Camera camera;
	private CameraPreview previewHelper;
	/**
	 * True while the scanned-result layout is shown; onConfigurationChanged uses it to choose
	 * between redrawing that layout and calling onResume.
	 */
	private boolean scanned = false;
	private Handler handler;
	/**
	 * 0 shows the main menu; 1 and 2 make the next onPrepareOptionsMenu show the change-PIN or the
	 * hardware submenu, after which it falls back to 0.
	 */
	private int menuState = 0;
	private Timer inactivityTimer;
	/**
	 * Set when camera permission is granted; initializeCamera clears it when it runs the
	 * saved-state queue, which leaves the camera closed.
	 */
	private boolean cameraReady = false;
	private PendingPermission pendingPermission;
	/**
	 * Set by onPause after releasing the camera so onResume knows to reopen it through
	 * scanAgainListener.
	 */
	private boolean cameraPaused = false;

	private interface PendingPermission {}

	/**
	 * alert dialog listener
	 */
	private DialogInterface.OnClickListener connectDialogListener = new DialogInterface.OnClickListener() {
		// Cancel button of the connecting dialog: under the hardware policy it marks the UI
		// inactive and disconnects the device, otherwise it restarts the app.
		public void onClick(final DialogInterface dialog, final int id) {
			if(settings.certificatePolicy == CertificatePolicy.hardware) {
				MainActivity.uiActive = false;
				actions.disconnectHardware();
			} else {
				actions.restartApp();
			}
		}
	};

	/**
	 * retry preview listener
	 */
	public final DialogInterface.OnClickListener retryPreviewListener = new DialogInterface.OnClickListener() {
		// Button of the wrong-QR alert: re-enables frame decoding through pinChanged and restarts
		// the preview and the autofocus loop that onPreviewFrame stopped.
		public void onClick(final DialogInterface dialog, final int id) {
			session.busy = false;
			session.pinChanged = true;
			camera.startPreview();
			camera.autoFocus(autoFocusCallback);
		}
	};

	/**
	 * scan again listener
	 */
	private View.OnClickListener scanAgainListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Repeats the camera setup of initializeCamera, without its saved-state handling,
			// after showScannedView or onPause released the camera.
			setContentView(R.layout.qr_view);
			session.pinChanged = true;
			// A fresh Handler on the UI thread carries the autofocus retries posted by
			// autoFocusCallback.
			handler = new Handler();
			initScanner();
			previewHelper = new CameraPreview(QrLoginActivity.this, QrLoginActivity.this, QrLoginActivity.this,
					autoFocusCallback);
			// The camera is null after any release, so it is reopened here; Camera.open() opens
			// the first back-facing camera.
			if(camera == null) {
				camera = Camera.open();
			}

			// Smartphones are locked to portrait in onCreate, so a fixed 90-degree rotation suits
			// them; other devices derive it from the current display rotation.
			if(getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
				camera.setDisplayOrientation(90);
			} else {
				setCameraDisplayOrientation(QrLoginActivity.this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
			}
			session.pinChanged = true;
			previewHelper.setCamera(camera);
			// Cleared so a later configuration change goes through onResume instead of redrawing
			// the scanned view.
			scanned = false;
		}
	};

	/**
	 * auto focus retry runnable
	 */
	private Runnable autoFocusRetryTask = new Runnable() {
		public void run() {
			// focus again if the camera is still scanning
			try {
				// The loop stops once the camera was released or scanning was switched off; a
				// failing autoFocus call is only logged, which also ends the loop.
				if((camera != null) && session.pinChanged) {
					camera.autoFocus(autoFocusCallback);
				}
			} catch(Exception e) {
				Logger.logWithException(3, "auto focus failed", null);
			}
		}
	};

	/**
	 * auto focus callback
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// set auto focus to be called again after interval
			handler.postDelayed(autoFocusRetryTask, 1000);
		}
	};

	/**
	 * Runs on the UI thread via onInactivityTimeout: saves state, stops decoding and the camera
	 * preview, then restarts the app.
	 */
	private Runnable inactivityTimeoutTask = new Runnable() {

		@Override
		public void run() {
			Logger.logWithException(1, session.logPrefix + "inactivity timeout - now logging out",
					null);
			AppUtils.saveState();
			session.pinChanged = false;
			if(camera != null) {
				camera.stopPreview();
				camera.cancelAutoFocus();
			}
			actions.restartApp();
		}
	};

	/**
	 * load native libraries
	 */
	static {
		// Loads the native iconv and zbarjni libraries before any ZBar Image or ImageScanner is
		// used; when System.loadLibrary fails, NativeLibLoader is tried with the last resumed
		// MainActivity as context, and its result is only logged.
		Logger.logWithException(2,
				"Trying to load library " + "iconv" + " with System.loadLibrary()...", null);
		try {
			System.loadLibrary("iconv");
			Logger.logWithException(2,
					"iconv" + " library loaded successfully with System.loadLibrary().", null);
		} catch(UnsatisfiedLinkError ex1) {
			Logger.logWithException(2,
					"System.loadLibrary() not working for " + "iconv" + ". USING WORKAROUND...", null);

			Logger.logWithException(
					2,
					"LibraryLoaderHelper.tryLoadLibraryUsingWorkaround() for " + "iconv" + " completed with result: "
							+ NativeLibLoader.loadLibrary(MainActivity.resumedActivity, "iconv"), null);
		}
		Logger.logWithException(2,
				"Trying to load library " + "zbarjni" + " with System.loadLibrary()...", null);
		try {
			System.loadLibrary("zbarjni");
			Logger.logWithException(2,
					"zbarjni" + " library loaded successfully with System.loadLibrary().", null);
		} catch(UnsatisfiedLinkError ex1) {
			Logger.logWithException(2,
					"System.loadLibrary() not working for " + "zbarjni" + ". USING WORKAROUND...", null);

			Logger.logWithException(
					2,
					"LibraryLoaderHelper.tryLoadLibraryUsingWorkaround() for " + "zbarjni"
							+ " completed with result: " + NativeLibLoader.loadLibrary(MainActivity.resumedActivity, "zbarjni"), null);
		}
	}

	/**
	 * initializes the QR camera when the permission was granted
	 */
	private void initializeCamera() {
		// Called once camera permission is granted; it first runs or announces queued saved
		// states, then opens the camera only if cameraReady is still true.
		Logger.logWithException(2, "initializeCamera", null);
		try {
			setContentView(R.layout.qr_view);
			// display or update notification
			if(settings.certificatePolicy == CertificatePolicy.both) {
				// Under policy both, saved states run immediately only when idleView
				// equals "QrLoginActivity". Otherwise a notification is shown and the camera still
				// opens.
				if(!session.savedStates.isEmpty() && !settings.idleView.equals("QrLoginActivity")) {
					actions.showNotification(this);
				} else if(!session.savedStates.isEmpty() && settings.idleView.equals("QrLoginActivity")) {
					// Clearing cameraReady skips the camera setup below while the queue runs.
					cameraReady = false;
					actions.runQueue();
				}
				// With no queued states, any notification is removed and the registration id is
				// sent to the server.
				if(session.savedStates.isEmpty()) {
					actions.hideNotification();
					actions.setRegistrationIdOnServer();
				}
			} else {
				// Other policies run queued states at once, whatever idleView says.
				if(!session.savedStates.isEmpty()) {
					cameraReady = false;
					actions.runQueue();
				} else {
					actions.setRegistrationIdOnServer();
				}
			}
			// Handler and scanner must exist before CameraPreview can deliver frames or focus
			// callbacks to this activity.
			if (cameraReady) {
				session.pinChanged = true;
				handler = new Handler();
				initScanner();
				previewHelper = new CameraPreview(QrLoginActivity.this, QrLoginActivity.this, QrLoginActivity.this, autoFocusCallback);
				if (camera == null) {
					camera = Camera.open();
				}

				if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
					camera.setDisplayOrientation(90);
				} else {
					setCameraDisplayOrientation(QrLoginActivity.this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
				}
				session.pinChanged = true;
				previewHelper.setCamera(camera);
			}
			// The timer starts even when the camera stays closed, so inactivity still restarts the
			// app.
			startInactivityTimer();
		} catch(Exception err) {
			Logger.logWithException(3, "on resume failed qr login.", err);
		}
		// Reached even when the setup above threw, since the exception is only logged.
		MainActivity.uiActive = true;
	}

	private void startInactivityTimer() {
		// appInactivityTimeout is in seconds: a value of 300 schedules the task after 300000 ms.
		// The task runs on the Timer's own thread, so onInactivityTimeout hands the work to the UI
		// thread.
		inactivityTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				onInactivityTimeout();
			}
		};
		inactivityTimer.schedule(task, settings.appInactivityTimeout * 1000);
	}

	/**
	 * @return the camera
	 */
	public final Camera getCamera() {
		// May be null after the camera was released.
		return camera;
	}

	/**
	 * show the scanned view
	 */
	public final void showScannedView() {
		// Detaches the preview, cancels focus, clears the frame callback and stops the preview
		// before release, so no further frame reaches a released camera; the null reset makes
		// later setup reopen it.
		if(camera != null) {
			previewHelper.setCamera(null);
			camera.cancelAutoFocus();
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Switches to the result layout, whose scan button runs scanAgainListener and which shows
		// the configured trust message sign URL.
		setContentView(R.layout.qr_view_scanned);
		scanned = true;
		MainActivity.uiActive = true;
		((Button) findViewById(R.id.btn_scan)).setOnClickListener(scanAgainListener);
		AppUtils.setViewText(this, R.id.dlg_waiting_url, settings.trustMessageSignUrl);
	}

	/**
	 * init scanner
	 */
	public final void initScanner() {
		// Density 3 makes ZBar scan every third pixel line in each direction, trading accuracy for
		// speed.
		this.scanner = new ImageScanner();
		this.scanner.setConfig(0, Config.X_DENSITY, 3);
		this.scanner.setConfig(0, Config.Y_DENSITY, 3);
		// An optional SCAN_MODES intent extra limits decoding: symbology 0 applies a setting to
		// all symbologies, so all are disabled first and each listed one is then enabled; without
		// the extra ZBar's defaults stay.
		int[] symbols = getIntent().getIntArrayExtra("SCAN_MODES");
		if(symbols != null) {
			this.scanner.setConfig(0, Config.ENABLE, 0);
			for(int symbol : symbols) {
				scanner.setConfig(symbol, Config.ENABLE, 1);
			}
		}
	}
	
	protected final void onInactivityTimeout() {
		// Called from the Timer thread; posting the task keeps camera and UI calls on the UI
		// thread.
		runOnUiThread(inactivityTimeoutTask);
	}

	/**
	 * on configuration changed
	 */
	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Cancels the current timer so the scanned branch can start a fresh one.
		if(inactivityTimer != null) {
			inactivityTimer.cancel();
			inactivityTimer.purge();
		}
		// After a scan the result layout is redrawn for the new configuration, and the step,
		// idleView and saved-state handling of onResume and initializeCamera is repeated;
		// otherwise onResume handles the camera view.
		if(scanned) {
			showScannedView();
			menuState = 0;
			FlowStep step = session.currentStep;
			// A cancelled device-name step is kept instead of being overwritten by LOGGED_IN.
			if(step != FlowStep.SOFTWARE_DEVICE_NAME_CANCELLED && step != FlowStep.HARDWARE_DEVICE_NAME_CANCELLED) {
				session.currentStep = FlowStep.LOGGED_IN;
			}
			// True whenever idleView names a screen other than this one.
			session.updateRequired = !settings.idleView.equals("QrLoginActivity");
			if(settings.certificatePolicy == CertificatePolicy.both) {
				if(!session.savedStates.isEmpty() && !settings.idleView.equals("QrLoginActivity")) {
					actions.showNotification(this);
				} else if(!session.savedStates.isEmpty() && settings.idleView.equals("QrLoginActivity")) {
					cameraReady = false;
					actions.runQueue();
				}
				if(session.savedStates.isEmpty()) {
					actions.hideNotification();
				}
			} else if(!session.savedStates.isEmpty()) {
				cameraReady = false;
				actions.runQueue();
			}
			startInactivityTimer();
		} else {
			onResume();
		}
	}

	/**
	 * on create
	 */
	@SuppressLint("NewApi")
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logWithException(2, "onCreate Qr Login", null);
		// check for camera permission before accessing the camera
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			final int QRCAMERAPERMISSION = 1;

			if (Build.VERSION.SDK_INT >= 23 && this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(QrLoginActivity.this, new String[]{Manifest.permission.CAMERA}, QRCAMERAPERMISSION);
			} else {
				ActivityCompat.requestPermissions(QrLoginActivity.this, new String[]{Manifest.permission.CAMERA}, QRCAMERAPERMISSION);
			}
		} else {
			cameraReady = true;
			initializeCamera();
		}

		// Registered here and removed in onDestroy.
		this.session.activityStack.add(this);
		setupNavigation(this, R.string.menu_qr_login);

		// set orientation portrait for smartphone devices
		if(getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * on create options menu
	 */
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		try {
			// inflate menu
			MenuInflater inflater = getMenuInflater();
			// Inflates session_menu; which of its items appear is decided in onPrepareOptionsMenu.
			inflater.inflate(R.menu.session_menu, menu);
		} catch(Exception err) {
			Logger.logWithException(3, "on create options menu failed qr login.", err);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.session.activityStack.remove(this);
	}

	/**
	 * on key down in order to disable the back key and return true
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed, so this screen cannot be left with the back key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.logWithException(1, this.session.logPrefix + "onKeyDown: we are in WEB, ignore if appWebView is not null", null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * on options item selected
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		try {
			int id = item.getItemId();
			// make sure login thread is not running
			if(this.session.loginInProgress) {
				// While login runs every item is ignored, but the selection is still reported as
				// handled.
				return true;
			}
			if(id == R.id.item_menu) {
				// Submenus are shown by setting menuState and reopening the options menu, which
				// onPrepareOptionsMenu then draws from that state.
				menuState = 1;
				AppUtils.scheduleOpenOptionsMenu();
			} else if(id == R.id.item_menu_token) {
				menuState = 2;
				AppUtils.scheduleOpenOptionsMenu();
			} else if(id == R.id.item_logout) {
				// Stops frame decoding and the autofocus loop before the app restarts.
				session.pinChanged = false;
				if(camera != null) {
					camera.stopPreview();
				}
				this.actions.restartApp();
			} else if(id == R.id.item_changepin) {
				// Software and both policies use the virtual device; the hardware policy uses
				// MIDENTITY.
				if(settings.certificatePolicy == CertificatePolicy.software
						|| settings.certificatePolicy == CertificatePolicy.both) {
					session.hardwareDevice = ProductType.VIRTUALDEVICE;
				} else {
					session.hardwareDevice = ProductType.MIDENTITY;
				}
				HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(session.hardwareDevice);
				// The connecting dialog appears only when no saved states are queued; its cancel
				// button follows connectDialogListener.
				if(session.savedStates.isEmpty()) {
					ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, this.connectDialogListener, true, 0);
				}
			} else if(id == R.id.item_hw_changepin) {
				HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(ProductType.MIDENTITY);
				session.hardwareDevice = ProductType.MIDENTITY;
				if(session.savedStates.isEmpty()) {
					ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// Cancelling this dialog disconnects the hardware device and
									// drops its pending messages.
									ProgressDialogs.dismissConnectingDialog();
									session.alertShown = true;
									HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
									actions.removeHardwareMessages();
								}
							}, true, 0);
				}
			} else if(id == R.id.item_settings) {
				this.actions.startActivityOfClass(this, ConfigActivity.class);
			} else if(id == R.id.item_info) {
				this.actions.startActivityOfClass(this, AboutActivity.class);
			} else if(id == R.id.item_otp) {
				// OTP, message list and message sign screens replace this one, which is finished;
				// the web view item only finishes it.
				this.actions.startActivityOfClass(this, OtpActivity.class);
				finish();
			} else if(id == R.id.item_web_view) {
				finish();
			} else if(id == R.id.item_message_list) {
				this.actions.startActivityOfClass(this, MessageListActivity.class);
				session.lastListPosition = 0;
				finish();
			} else if(id == R.id.item_message_sign) {
				this.actions.startActivityOfClass(this, MessageSignActivity.class);
				finish();
			} else if(id == R.id.item_deactivate) {
				actions.logout();
			} else if(id == R.id.item_disconnect_hardware) {
				// After disconnecting, the menu returns to its main view and the login state
				// becomes LOGGED_IN, which onPrepareOptionsMenu uses to offer Connect HW again
				// under policy both.
				session.alertShown = true;
				HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
				menuState = 0;
				this.session.loginState = LoginState.LOGGED_IN;
			} else if(id == R.id.item_connect_hardware) {
				session.updateRequired = true;
				// Hardware connection needs ACCESS_FINE_LOCATION; request code 90 is answered in
				// onRequestPermissionsResult, which then starts HardwareConnectActivity.
				if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					actions.startActivityOfClass(this, HardwareConnectActivity.class);
				} else {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 90);
					pendingPermission = new PendingPermission() {};
				}
			}
		} catch(Exception err) {
			Logger.logWithException(3, "on options item selected failed qr login.", err);
		}
		// Always reports the item as handled, even after an exception.
		return true;
	}

	/**
	 * on pause
	 */
	@Override
	protected final void onPause() {
		// Only when a camera is open: the timer is cancelled, the camera is released in the same
		// order as in showScannedView, and cameraPaused lets onResume rebuild the scan view.
		if(camera != null) {
			scanned = false;
			inactivityTimer.cancel();
			inactivityTimer.purge();
			if(camera != null) {
				previewHelper.setCamera(null);
				camera.cancelAutoFocus();
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
				cameraPaused = true;
			}
		}
		super.onPause();
	}

	/**
	 * on prepare options menu
	 */
	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		try {
			// State 0 shows the main menu, adjusted for certificate policy and login state; states
			// 1 and 2 hide all but the change-PIN item or the hardware change-PIN and disconnect
			// items, then reset to 0 so the next opening shows the main menu again.
			if(menuState == 0) {
				if(settings.certificatePolicy == CertificatePolicy.both) {
					// Under policy both, a logged-in user is offered Connect HW and otherwise the
					// token submenu; the plain change-PIN entry is hidden either way.
					menuItem.setVisible(true);
					if(session.loginState == LoginState.LOGGED_IN) {
						// logged in
						// Change PIN
						hwChangePinItem.setVisible(false);
						// Connect HW
						connectHardwareItem.setVisible(true);
						// Token menu
						menuTokenItem.setVisible(false);
						// Disconnect HW
						disconnectHardwareItem.setVisible(false);

					} else {
						// Token menu
						menuTokenItem.setVisible(true);
						// Connect HW
						connectHardwareItem.setVisible(false);
						// Disconnect HW
						disconnectHardwareItem.setVisible(false);

						hwChangePinItem.setVisible(false);
					}
					changePinItem.setVisible(false);
				} else {
					changePinItem.setVisible(true);
				}
				// info
				infoItem.setVisible(true);
				// settings
				settingsItem.setVisible(true);
				// Logout visibility follows configuration.
				logoutItem.setVisible(settings.showLogoutButton);
			} else if(menuState == 1) {
				// logout
				menu.findItem(R.id.item_logout).setVisible(false);
				// settings
				menu.findItem(R.id.item_settings).setVisible(false);
				// info
				menu.findItem(R.id.item_info).setVisible(false);
				// menu
				menu.findItem(R.id.item_menu).setVisible(false);
				// menu token
				menu.findItem(R.id.item_menu_token).setVisible(false);
				// reload
				menu.findItem(R.id.item_reload).setVisible(false);
				// connect HW
				menu.findItem(R.id.item_connect_hardware).setVisible(false);
				// change PIN
				menu.findItem(R.id.item_changepin).setVisible(true);
				// WEB view
				menu.findItem(R.id.item_web_view).setVisible(false);
				// Message list
				menu.findItem(R.id.item_message_list).setVisible(false);
				// Message sign
				menu.findItem(R.id.item_message_sign).setVisible(false);
				// OTP
				menu.findItem(R.id.item_otp).setVisible(false);
				menuState = 0;
			} else {
				// logout
				menu.findItem(R.id.item_logout).setVisible(false);
				// settings
				menu.findItem(R.id.item_settings).setVisible(false);
				// info
				menu.findItem(R.id.item_info).setVisible(false);
				// menu
				menu.findItem(R.id.item_menu).setVisible(false);
				// menu token
				menu.findItem(R.id.item_menu_token).setVisible(false);
				// reload
				menu.findItem(R.id.item_reload).setVisible(false);
				// hardware change PIN
				menu.findItem(R.id.item_hw_changepin).setVisible(true);
				// disconnect hardware
				menu.findItem(R.id.item_disconnect_hardware).setVisible(true);
				// WEB view
				menu.findItem(R.id.item_web_view).setVisible(false);
				// Message list
				menu.findItem(R.id.item_message_list).setVisible(false);
				// Message sign
				menu.findItem(R.id.item_message_sign).setVisible(false);
				// OTP
				menu.findItem(R.id.item_otp).setVisible(false);
				menuState = 0;
			}
		} catch(Exception err) {
			Logger.logWithException(3, "on prepare options menu failed qr login.", err);
		}
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * on preview frame
	 */
	@Override
	public final void onPreviewFrame(final byte[] data, final Camera previewCamera) {
		// Frames are ignored while pinChanged is false, which is how a finished or failed scan
		// stops decoding without removing the preview callback.
		if(session.pinChanged) {
			Camera.Parameters parameters = previewCamera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// Y800 is 8-bit greyscale; the default NV21 preview format starts with the
			// width*height luminance plane, which ZBar reads as that image.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);
			if(result != 0) {
				// Only the first symbol with non-empty data is used; the break after it ends the
				// loop whether or not login started.
				Iterator<Symbol> itor = scanner.getResults().iterator();
				while(itor.hasNext()) {
					Symbol sym = itor.next();
					String symData = sym.getData();
					if(!TextUtils.isEmpty(symData)) {
						try {
							Logger.logWithException(1, "scanned QR code", null);
							// Nothing is done while a login is already running.
							if(!this.session.loginInProgress) {
								// Codes shorter than 44 bytes are rejected: preview and decoding
								// stop, and an alert offers retryPreviewListener to start again.
								if(symData.getBytes().length < 44) {
									// wrong QR code
									previewCamera.stopPreview();
									this.session.pinChanged = false;
									previewCamera.cancelAutoFocus();
									AlertDialogs.showAlert(R.string.err_wrong_qr_code, 600, retryPreviewListener, false);
									return;
								}
								// The last 44 characters become session.puk: for a 60-character
								// code these are characters 16 to 59.
								this.session.puk = symData.substring(symData.length() - 44, symData.length());
								this.session.pin = "qrcode";
								if(!this.session.loginInProgress) {
									ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel,
											this.connectDialogListener, true, 0);

									// The property request targets MIDENTITY under the hardware
									// policy and the virtual device otherwise; then preview and
									// decoding stop so the same code is not processed again.
									if(settings.certificatePolicy == CertificatePolicy.hardware) {
										HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(
												ProductType.MIDENTITY);
									} else {
										HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(
												ProductType.VIRTUALDEVICE);
									}
									previewCamera.stopPreview();
									this.session.pinChanged = false;
									previewCamera.cancelAutoFocus();
								} else {
									this.session.puk = "";
									this.session.pin = "";
									break;
								}
							}
						} catch(Exception err) {
							Logger.logWithException(3, "preview frame failed qr login.", err);
						}
						break;
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 comes from onCreate, 90 from the connect-hardware menu item.
		switch (requestCode) {
			case 1:
				// The camera case rechecks the permission itself instead of reading grantResults;
				// a denial shows a toast and leaves the camera closed.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

					// permission was granted, start the camera
					if (requestCode == 1) {
						cameraReady = true;
						initializeCamera();
					}

				} else {
					Toast.makeText(this, getString(R.string.qr_camera_initialization_failed), Toast.LENGTH_SHORT).show();
				}
				break;
			case 90:
				// Needs a non-empty grantResults, which an interrupted request leaves empty, and
				// the granted permission before hardware connection starts.
				if (grantResults.length > 0 && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					this.actions.startActivityOfClass(this, HardwareConnectActivity.class);
					Logger.log(1, "ACCESS_FINE_LOCATION permission granted!");
				}
				else {
					Toast.makeText(this, getString(R.string.err_coarse_location_failed), Toast.LENGTH_SHORT).show();
					Logger.log(1, "ACCESS_FINE_LOCATION permission not granted!");
				}
				break;
		}
	}

	/**
	 * on resume
	 */
	@Override
	public final void onResume() {
		super.onResume();
		Logger.logWithException(2, "onResume Qr Login", null);

		// Every resume starts from the main menu.
		menuState = 0;

		FlowStep step = this.session.currentStep;
		if(step != FlowStep.SOFTWARE_DEVICE_NAME_CANCELLED && step != FlowStep.HARDWARE_DEVICE_NAME_CANCELLED) {
			this.session.currentStep = FlowStep.LOGGED_IN;
		}
		this.session.loggingEnabled = true;

		this.session.updateRequired = !settings.idleView.equals("QrLoginActivity");

		// reopen the camera and restart the timer released by onPause
		if(cameraPaused) {
			cameraPaused = false;
			try {
				// Reuses the scan-again setup with a null view, since the listener ignores its
				// argument.
				scanAgainListener.onClick(null);
				startInactivityTimer();
			} catch(Exception err) {
				Logger.logWithException(3, "on resume failed qr login.", err);
			}
		}
	}

	/**
	 * set camera display orientation
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
		// Computes the clockwise rotation that makes the preview upright: a back camera mounted at
		// 90 with the display rotated 90 gives (90 - 90 + 360) % 360 = 0; a front camera at 270
		// with rotation 0 gives 270, then (360 - 270) % 360 = 90 to undo the mirror.
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch(rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			// Adding 360 before the modulo keeps the result non-negative: orientation 0 with 270
			// degrees gives 90 instead of -270.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
}
