/*
 * Shows an about screen whose layout and rows depend on cfgHolder.certificatePolicy (software,
 * hardware or both), filled from the shared AppState, ConfigHolder and AppFlowController
 * singletons. onResume does all the work: it sets the layout, calls updateDeviceNameRows to fill
 * or hide the device-name rows, then fills the tenant id, app name, push status and certificate
 * serial numbers. updateDeviceNameRows may also start a property request and show a connecting
 * dialog, but only while refreshed is false. It sets refreshed at its end, so one instance issues
 * at most one request. A configuration change delivered to onConfigurationChanged rebuilds the
 * screen without a new request.
 */
package com.selrira.midapp.astdemo.gui.about;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import app.bridge.model.ProductType;

public class AboutActivity extends Activity implements View.OnClickListener {

	private AppState appState = AppState.INSTANCE;
	private AppFlowController appFlowController = AppFlowController.INSTANCE;
	private ConfigHolder cfgHolder = ConfigHolder.INSTANCE;

	/**
	 * Guards the one-time property request in updateDeviceNameRows; it is set after the first
	 * updateDeviceNameRows call and by onConfigurationChanged, and is never reset for this
	 * instance.
	 */
	private boolean refreshed = false;

	@Override
	public final void onClick(final View i_view) {

		// The only view given this listener is btn_license, so any click here opens the licence
		// screen.
		Intent intent = new Intent(this, LicenceActivity.class);
		startActivity(intent);
	}

	@Override
	public final void onConfigurationChanged(final Configuration i_newConfig) {

		super.onConfigurationChanged(i_newConfig);

		// mark as refreshed so no new property request is started
		refreshed = true;
		// Calls onResume directly so the layout is rebuilt for the new configuration.
		onResume();
	}

	@Override
	protected final void onCreate(final Bundle i_savedInstanceState) {
		super.onCreate(i_savedInstanceState);
		Logger.logWithException(2, "onCreate About", null);

		// Registers this screen in the shared activity stack; onDestroy removes it again, so the
		// two must stay paired.
		appState.activityStack.add(this);

		// The device_type resource decides the orientation: when it reads "SMARTPHONE" the screen
		// is locked to portrait, otherwise rotation is left free.
		if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appState.activityStack.remove(this);
	};

	@Override
	public final boolean onKeyDown(final int i_keyCode, final KeyEvent i_event) {

		// Back closes this screen directly and consumes the key; every other key goes to the
		// superclass.
		if (i_keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(i_keyCode, i_event);
	}

	@Override
	public final void onResume() {
		super.onResume();

		Logger.logWithException(2, "onResume About", null);

		// Each resume under the both policy sets updateRequired again. The flag is never cleared
		// here.
		if (cfgHolder.certificatePolicy == CertificatePolicy.both) {
			appState.updateRequired = true;
		}

		if (cfgHolder.certificatePolicy == CertificatePolicy.software) {
			// Software mode reuses the shared about layout and hides all hardware rows below. The
			// device-name row is also hidden when software device names are disabled.
			setContentView(R.layout.about);
			updateDeviceNameRows(CertificatePolicy.software);
			if (!cfgHolder.useDeviceNameSoftware) {

				View viewById = findViewById(R.id.dlg_about_device_name_row);
				viewById.setVisibility(View.GONE);
			}

			findViewById(R.id.dlg_about_hardware_title_row).setVisibility(View.GONE);
			findViewById(R.id.dlg_about_hardware_device_name_row).setVisibility(View.GONE);
			findViewById(R.id.dlg_about_hardware_serial_no_row).setVisibility(View.GONE);
			findViewById(R.id.dlg_about_hardware_version_row).setVisibility(View.GONE);
			findViewById(R.id.dlg_about_hardware_number_row).setVisibility(View.GONE);

		} else if (cfgHolder.certificatePolicy == CertificatePolicy.hardware) {
			// Hardware mode has its own layout, so only hardware fields are filled here.
			setContentView(R.layout.hardware_about);

			if (appState.hardwareVersion != null) {
				// When non-null, hardwareVersion needs at least six entries. Each is cast to int and
				// shown in pairs, e.g. {1,2,3,4,5,6} becomes "1.2 - 3.4 - 5.6".
				AppUtils.setViewText(this, R.id.dlg_about_hardware_version, (int) appState.hardwareVersion[0] + "."
						+ (int) appState.hardwareVersion[1] + " - " + (int) appState.hardwareVersion[2] + "."
						+ (int) appState.hardwareVersion[3] + " - " + (int) appState.hardwareVersion[4] + "."
						+ (int) appState.hardwareVersion[5]);
			} else {
				AppUtils.setViewText(this, R.id.dlg_about_hardware_version,
						getString(R.string.dlg_about_not_available));
			}

			if (!cfgHolder.useDeviceNameHardware) {
				View viewById = findViewById(R.id.dlg_about_hardware_device_name_row);
				viewById.setVisibility(View.GONE);
			}

			// An empty hardwareSerialNumber leaves the layout's default text in place.
			if (!appState.hardwareSerialNumber.equals("")) {
				AppUtils.setViewText(this, R.id.dlg_about_hardware_number, appState.hardwareSerialNumber);
			}

			// Runs after the version and serial number are set, and may start the one-time
			// MIDENTITY request.
			updateDeviceNameRows(CertificatePolicy.hardware);

		} else {
			setContentView(R.layout.about);
			updateDeviceNameRows(CertificatePolicy.both);

			// Saved states make AppFlowController show its notification before the fields are
			// filled.
			if (appState.savedStates.size() > 0) {
				appFlowController.showNotification(this);
			}

			// Uses the same six-entry version formatting as the hardware branch.
			if (appState.hardwareVersion != null) {
				AppUtils.setViewText(this, R.id.dlg_about_hardware_version, (int) appState.hardwareVersion[0] + "."
						+ (int) appState.hardwareVersion[1] + " - " + (int) appState.hardwareVersion[2] + "."
						+ (int) appState.hardwareVersion[3] + " - " + (int) appState.hardwareVersion[4] + "."
						+ (int) appState.hardwareVersion[5]);
			} else {
				AppUtils.setViewText(this, R.id.dlg_about_hardware_version,
						getString(R.string.dlg_about_not_available));
			}

			if (!appState.hardwareSerialNumber.equals("")) {
				AppUtils.setViewText(this, R.id.dlg_about_hardware_number, appState.hardwareSerialNumber);
			}

		}

		final String tenantId = appFlowController.getTenantId();
		// Only an empty id is replaced by the "not available" text; a null id goes to the else
		// branch and is passed on unchanged.
		if ("".equals(tenantId)) {
			AppUtils.setViewText(this, R.id.dlg_about_tenant_id, getString(R.string.dlg_about_not_available));
		} else {
			AppUtils.setViewText(this, R.id.dlg_about_tenant_id, tenantId);
		}

		((TextView) findViewById(R.id.btn_license)).setOnClickListener(this);

		AppUtils.setViewText(this, R.id.dlg_about_app_name, getResources().getString(R.string.app_name));
		// The version row shows appState.deviceName.
		AppUtils.setViewText(this, R.id.dlg_about_version, appState.deviceName);

		if (!cfgHolder.usePushNotification) {
			View viewById = findViewById(R.id.dlg_about_push_notification_row);
			viewById.setVisibility(View.GONE);
		} else {
			// getToken returns null until a Firebase token exists. In that case, or with an empty
			// token, the row keeps the layout's default text.
			final String pushMessage = FirebaseInstanceId.getInstance().getToken();
			if (pushMessage != null && !pushMessage.equals("")) {
				TextView tv = (TextView) findViewById(R.id.dlg_about_push_notification);
				tv.setText(R.string.dlg_about_push_notification_offer_activated);
			}
		}

		// The challenge is parsed as a certificate, and its serial number's bytes are shown in
		// grouped form. The response is handled the same way for the hardware serial row below.
		if (appState.challenge != null) {
			// set serial no
			AppUtils.setViewText(this, R.id.dlg_about_serial_no,
					AppUtils.formatGrouped(AppUtils.parseCertificate(appState.challenge).getSerialNumber().toByteArray()));
		}

		if (appState.response != null) {
			AppUtils.setViewText(this, R.id.dlg_about_hardware_serial_no,
					AppUtils.formatGrouped(AppUtils.parseCertificate(appState.response).getSerialNumber().toByteArray()));
		}

		// Set on every resume, including the direct call from onConfigurationChanged.
		MainActivity.childActivityResumed = true;
	}

	/**
	 * Fills or hides the device-name rows for i_policy. When the user is logged in, refreshed is
	 * false, no login is in progress and there are no saved states, it also requests the property
	 * and shows a connecting dialog whose cancel restarts the app. The hardware branch tests
	 * cfgHolder.certificatePolicy rather than i_policy.
	 */
	private void updateDeviceNameRows(final CertificatePolicy i_policy) {
		// device names
		if (i_policy == CertificatePolicy.software) {
			if (!cfgHolder.useDeviceNameSoftware) {
				TextView viewById = (TextView) findViewById(R.id.dlg_about_device_name_label);
				viewById.setVisibility(View.GONE);
				viewById = (TextView) findViewById(R.id.dlg_about_device_name);
				viewById.setVisibility(View.GONE);

			} else {
				// Software mode decides by loginState; the hardware branch below decides by
				// currentStep instead.
				if (appState.loginState == LoginState.LOGGED_IN) {
					try {

						AppUtils.setViewText(this, R.id.dlg_about_device_name, appState.softwareName);

						if (!refreshed && !appState.loginInProgress) {
							if (appState.savedStates.isEmpty()) {
								HandlerRegistry.getInstance().getGetPropertyHandler()
										.requestProperty(ProductType.VIRTUALDEVICE);
								ProgressDialogs.showConnectingDialog(this,
										R.string.connecting_ssms, R.string.cancel,
										m_connectingCancelListener, true, 0);
							}
						}

					} catch (Exception e) {
						Logger.logWithException(3, "about get device name SW failed.", e);
					}

				} else {
					// When not logged in, the stored name is shown unless it is empty or the flow
					// is at the ACTIVATE step. For example, a non-empty name at ACTIVATE still
					// shows "not available".
					if (!appState.softwareName.equals("")
							&& appState.currentStep != FlowStep.ACTIVATE) {
						AppUtils.setViewText(this, R.id.dlg_about_device_name, appState.softwareName);
					} else {
						AppUtils.setViewText(this, R.id.dlg_about_device_name,
								getString(R.string.dlg_about_not_available));
					}
				}
			}
		} else if (cfgHolder.certificatePolicy == CertificatePolicy.hardware) {
			if (!cfgHolder.useDeviceNameHardware) {
				View viewById = findViewById(R.id.dlg_about_hardware_device_name_row);
				viewById.setVisibility(View.GONE);

			} else {
				if (appState.currentStep == FlowStep.LOGGED_IN) {
					try {

						AppUtils.setViewText(this, R.id.dlg_about_hardware_device_name, appState.hardwareDeviceName);

						if (!refreshed && !appState.loginInProgress) {
							if (appState.savedStates.isEmpty()) {
								HandlerRegistry.getInstance().getGetPropertyHandler()
										.requestProperty(ProductType.MIDENTITY);
								ProgressDialogs.showConnectingDialog(this,
										R.string.connecting_ssms, R.string.cancel,
										m_connectingCancelListener, true, 0);
							}
						}

					} catch (Exception e) {
						Logger.logWithException(3, "about get device name HW failed.", e);
					}

				} else {
					if (!appState.hardwareDeviceName.equals("")
							&& appState.currentStep != FlowStep.ACTIVATE) {
						AppUtils.setViewText(this, R.id.dlg_about_hardware_device_name, appState.hardwareDeviceName);
					} else {
						AppUtils.setViewText(this, R.id.dlg_about_hardware_device_name,
								getString(R.string.dlg_about_not_available));
					}
				}
			}
		} else {
			// Both mode shows stored names without the ACTIVATE check. An empty name shows "not
			// available", and a disabled name hides its row.
			if (!cfgHolder.useDeviceNameSoftware) {
				View viewById = findViewById(R.id.dlg_about_device_name_row);
				viewById.setVisibility(View.GONE);

			} else {
				if (!appState.softwareName.equals("")) {
					AppUtils.setViewText(this, R.id.dlg_about_device_name, appState.softwareName);
				} else {
					AppUtils.setViewText(this, R.id.dlg_about_device_name,
							getString(R.string.dlg_about_not_available));
				}
			}

			if (!cfgHolder.useDeviceNameHardware) {
				View viewById = findViewById(R.id.dlg_about_hardware_device_name_row);
				viewById.setVisibility(View.GONE);

			} else {
				if (!appState.hardwareDeviceName.equals("")) {
					AppUtils.setViewText(this, R.id.dlg_about_hardware_device_name, appState.hardwareDeviceName);
				} else {
					AppUtils.setViewText(this, R.id.dlg_about_hardware_device_name,
							getString(R.string.dlg_about_not_available));
				}
			}

			// When logged in on one side, only a VIRTUALDEVICE request is made, and only if
			// software names are enabled.
			if (appState.loginState == LoginState.LOGGED_IN) {
				if (!refreshed && !appState.loginInProgress) {
					if (appState.savedStates.size() == 0) {
						if (cfgHolder.useDeviceNameSoftware) {
							HandlerRegistry.getInstance().getGetPropertyHandler()
									.requestProperty(ProductType.VIRTUALDEVICE);
							ProgressDialogs
									.showConnectingDialog(this, R.string.connecting_ssms,
											R.string.cancel, m_connectingCancelListener, true, 0);
						}
					}
				}
			} else if (appState.loginState == LoginState.LOGGED_IN_BOTH) {

				// When logged in on both sides, VIRTUALDEVICE is preferred; MIDENTITY is requested
				// only when software names are off and hardware names are on.
				try {
					if (!refreshed && !appState.loginInProgress) {
						if (appState.savedStates.size() == 0) {
							if (cfgHolder.useDeviceNameSoftware) {
								HandlerRegistry.getInstance().getGetPropertyHandler()
										.requestProperty(ProductType.VIRTUALDEVICE);
								ProgressDialogs
										.showConnectingDialog(this, R.string.connecting_ssms,
												R.string.cancel, m_connectingCancelListener, true,
												0);
							} else if (cfgHolder.useDeviceNameHardware) {
								HandlerRegistry.getInstance().getGetPropertyHandler()
										.requestProperty(ProductType.MIDENTITY);
								ProgressDialogs
										.showConnectingDialog(this, R.string.connecting_ssms,
												R.string.cancel, m_connectingCancelListener, true,
												0);
							}
						}
					}
				} catch (Exception e) {
					Logger.logWithException(3, "about get device name BOTH failed.", e);
				}

			}
		}
		// Set on every path, including those with no request, so later resumes of this instance
		// never send one.
		refreshed = true;
	}

	/**
	 * Cancel handler for each connecting dialog started in updateDeviceNameRows; cancelling
	 * restarts the whole app rather than just closing the dialog.
	 */
	private DialogInterface.OnClickListener m_connectingCancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(final DialogInterface i_arg0, final int i_arg1) {
			appFlowController.restartApp();
		}
	};
}
