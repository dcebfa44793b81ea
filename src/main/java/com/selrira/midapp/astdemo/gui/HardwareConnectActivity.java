/*
 * A screen for searching and connecting hardware devices. onResume re-inflates the layout on every
 * call, starts initialization when needed, and then either opens the maintenance screen or, under
 * the hardware policy, alerts about a STATE string left in preferences and removes it. It rebuilds
 * the list from the last device results and reapplies the searchEnabled state. The search button
 * first asks for fine-location permission (request code 102) and then starts detection.
 * showDevices fills the list; tapping an entry connects to that device and shows a dialog whose
 * cancel button calls this activity's onClick, which disconnects.
 */
package com.selrira.midapp.astdemo.gui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.hardware.HardwareConnectionHandlerBoth;
import com.selrira.midapp.astdemo.initialization.InitializationHandler;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.ResumeEvent;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.List;

/**
 * Implements DialogInterface.OnClickListener so it can serve as the cancel listener of the
 * connecting dialog opened from the device list.
 */
public class HardwareConnectActivity extends Activity implements DialogInterface.OnClickListener {

	private AppState appState = AppState.INSTANCE;
	AppFlowController navigator = AppFlowController.INSTANCE;
	/**
	 * The last list passed to showDevices, or null before any result. onResume rebuilds the list
	 * view from it because setContentView recreates the views.
	 */
	List<String> devices;

	private ConfigHolder config = ConfigHolder.INSTANCE;

	/**
	 * Remembers the button state set by enableSearch and disableSearch, so onResume can reapply it
	 * to freshly inflated views.
	 */
	private boolean searchEnabled = true;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logWithException(2, "onCreate Hardware Connect", null);
		appState.activityStack.add(this);
		devices = null;
		if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.hardware_connect);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checks, whether back button hit
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Under the hardware policy back closes the whole app; otherwise only this screen
			// finishes.
			if (config.certificatePolicy == CertificatePolicy.hardware) {
				navigator.closeApp(UiEvent.HARDWARE_CONNECT_ACTIVITY_ON_KEY_DOWN);
			}
			else {
				finish();
			}
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		appState.activityStack.remove(this);
	}

	@Override
	public final void onResume() {
		super.onResume();
		Logger.logWithException(2, "onResume Hardware Connect", null);

		setContentView(R.layout.hardware_connect);

		// initialize the components if this has not been done yet
		if (!appState.initialized && appState.currentStep != FlowStep.LOGGING_OFF) {
			appState.dialogShown = false;
			((InitializationHandler) HandlerRegistry.getInstance().getInitializationHandler()).init(ResumeEvent.HARDWARE_CONNECT_ACTIVITY_ON_RESUME);
		}

		appState.busy = false;

		findViewById(R.id.btn_hardware_search).setOnClickListener(searchClickListener);

		// The maintenance screen opens when logging is enabled, the step is neither ALERT nor
		// LOGGING_OFF, and maintenanceUrl is not "NULL" in any letter case.
		if (appState.loggingEnabled && appState.currentStep != FlowStep.ALERT && appState.currentStep != FlowStep.LOGGING_OFF && !"NULL".equalsIgnoreCase(ConfigHolder.INSTANCE.maintenanceUrl)) {

			navigator.startActivityOfClass(this, MaintenanceActivity.class);
		}

		else {

			if (config.certificatePolicy == CertificatePolicy.hardware) {

				SharedPreferences prefs = getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
				if (prefs != null) {
					String state = AppUtils.loadStringPreference(prefs, "STATE", "");
					if (!"".equals(state)) {
						int msg;

						// The stored screen name picks the message. For example,
						// "HardwareEnterPinActivity" gives err_transaction_cancelled, and any
						// unlisted non-empty value gives err_session_logout.
						if (state.equals("TransactionActivity") || state.equals("EnterPinActivity") || state.equals("HardwareTransactionActivity") || state.equals("HardwareEnterPinActivity")) {
							msg = R.string.err_transaction_cancelled;
						}
						else if (state.equals("ChangePinActivity") || state.equals("HardwareChangePinActivity")) {
							msg = R.string.err_pin_change_cancelled;
						}
						else if (state.equals("MessageSignActivity") || state.equals("QrLoginActivity")) {
							msg = R.string.err_session_inactiv;
						}
						else if (state.equals("LOGIN_CANCELLED")) {
							msg = R.string.err_background_during_login;
						}
						else {
							msg = R.string.err_session_logout;
						}
						AlertDialogs.showAlert(msg, 1000, noopDialogListener, false);

						try {
							// STATE is removed after the alert so it appears only once; commit
							// writes synchronously, and a failure is only logged.
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("STATE");
							editor.commit();
						}
						catch (Exception e) {
							Logger.logWithException(3, appState.logPrefix, e);
						}
					}
				}
			}
		}

		if (devices != null) {
			ListView listView = (ListView) findViewById(R.id.device_list);
			// An empty result shows a centred text view, added to the list's parent and registered
			// as its empty view.
			if (devices != null && devices.size() > 0) {
				// if devices is not empty ...
				listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, devices));
				listView.setOnItemClickListener(new HardwareItemClickListener(this, listView));
			}
			else {

				TextView emptyView = new TextView(this);
				emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				emptyView.setGravity(Gravity.CENTER);
				emptyView.setText(getString(R.string.err_no_hardware_found));
				((ViewGroup) listView.getParent()).addView(emptyView);
				listView.setEmptyView(emptyView);
			}
		}
		// Applies the remembered state to the newly inflated button and list.
		if (searchEnabled) {
			enableSearch();
		}
		else {
			disableSearch();
		}

		if (config.certificatePolicy == CertificatePolicy.both) {
			appState.updateRequired = true;
			if (!appState.savedStates.isEmpty()) {
				navigator.showNotification(this);
			}
			else {
				navigator.hideNotification();
			}

			try {
				// The cast and the busy check are inside the try, so a handler of another type is
				// only logged, and search then stays as set above.
				HardwareConnectionHandlerBoth hardwareConnectionHandlerBoth = (HardwareConnectionHandlerBoth) HandlerRegistry.getInstance().getHardwareConnectionHandler();
				if (hardwareConnectionHandlerBoth.isBusy()) {
					disableSearch();
				}
			}
			catch (Exception e) {
				Logger.logWithException(3, "on resume failed HW connection.", e);
			}
		}
	}

	/**
	 * Empty marker type; an instance is stored in pendingPermission each time the permission is
	 * requested.
	 */
	private interface PermissionRequest {
	}

	private PermissionRequest pendingPermission;

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without the permission, the search starts later from onRequestPermissionsResult, and
			// only if the permission is granted.
			if (!hasLocationPermission()) {
				ActivityCompat.requestPermissions(HardwareConnectActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					102);
				pendingPermission = new PermissionRequest() {
				};
			}
			else {
				startDeviceSearch();
			}
		}
	};

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED;
	}

	private void startDeviceSearch() {
		try {
			// The button is disabled before detection starts. enableSearch in showDevices turns it
			// back on, while a caught exception leaves it disabled.
			findViewById(R.id.btn_hardware_search).setEnabled(false);
			HandlerRegistry.getInstance().getHardwareConnectionHandler().detectHwDevices();
			ProgressDialogs.showConnectingDialog(R.string.searching_devices,
				R.string.cancel, new ConnectCancelListener(this), true, 0);
		}
		catch (Exception e) {
			Logger.logWithException(3, appState.logPrefix, e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		super.onRequestPermissionsResult(requestCode, permission, grantResult);

		if (requestCode == 102) {
			// An empty grantResult, as on a cancelled request, counts as a denial and shows the
			// toast.
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				startDeviceSearch();
				Logger.log(1, "ACCESS_FINE_LOCATION permission granted!");
			}
			else {
				Toast.makeText(this, getString(R.string.err_coarse_location_failed), Toast.LENGTH_SHORT).show();
				Logger.log(1, "ACCESS_FINE_LOCATION permission not granted!");
			}
		}
	}

	public void disableSearch() {
		Logger.logWithException(2, "disable device search button", null);

		searchEnabled = false;
		findViewById(R.id.btn_hardware_search).setEnabled(false);
		findViewById(R.id.device_list).setEnabled(false);
	}

	public void enableSearch() {
		Logger.logWithException(2, "enable device search button", null);

		searchEnabled = true;
		findViewById(R.id.btn_hardware_search).setEnabled(true);
		findViewById(R.id.device_list).setEnabled(true);
	}

	private DialogInterface.OnClickListener noopDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// no-op
		}
	};

	/**
	 * Stores the list for later resumes and re-enables search. A non-empty list gets an item-click
	 * handler; an empty one gets the empty view added once, checked by getEmptyView.
	 */
	public void showDevices(final List<String> devices2) {
		this.devices = devices2;
		enableSearch();
		ListView listView = (ListView) findViewById(R.id.device_list);
		if (devices2.size() > 0) {
			listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, devices2));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

					// The button is disabled at once; disableSearch below also disables the list
					// and records the state.
					findViewById(R.id.btn_hardware_search).setEnabled(false);

					String msg = getString(R.string.connecting_hardware).replace("%s", devices2.get(position));
					HandlerRegistry.getInstance().getHardwareConnectionHandler().connectDevice(devices2.get(position));
					ProgressDialogs.showConnectingDialog(msg, R.string.cancel, HardwareConnectActivity.this, true, 0);
					disableSearch();
				}
			});
		}

		else {
			listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, devices2));
			TextView emptyView = new TextView(this);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setText(getString(R.string.err_no_hardware_found));
			if (listView.getEmptyView() == null) {
				((ViewGroup) listView.getParent()).addView(emptyView);
				listView.setEmptyView(emptyView);
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Calling onResume directly re-inflates the layout for the new configuration and refills
		// it from devices and searchEnabled.
		onResume();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel on the connecting dialog disconnects the hardware and shows a waiting dialog.
		navigator.disconnectHardware();
		ProgressDialogs.showWaitingDialog();
	}

}
