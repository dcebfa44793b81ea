/*
 * A settings screen built from preference resources, kept in the shared appState.activityStack
 * while it exists. onResume fills the preferences once: a default-view list taken from
 * appState.defaultViewEntries, and a config-bundle list taken from appState.configBundles. It
 * records the bundle selected at load time in previousConfigBundle. On back, settings are saved,
 * and the app restarts only if the selected bundle differs from that recorded one; otherwise the
 * screen finishes. onPause and onStop react to screen-off or leaving the app, either suspending
 * the background handler for a later resume or saving state and restarting or closing the app.
 */
package com.selrira.midapp.astdemo.gui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.ActivityTracker;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import support.ui.screen.check.FieldClearer;

public class ConfigActivity extends PreferenceActivity {

	/* A activity for configuration. */

	private boolean configLoaded = false;
	private AppState appState = AppState.INSTANCE;
	private AppFlowController appFlowController = AppFlowController.INSTANCE;
	/**
	 * Read only inside the one-time loading block of onResume. There a true value leaves
	 * configBundle and previousConfigBundle as they are and is then reset to false.
	 */
	private boolean configurationChanged;
	/**
	 * The bundle selected when the preferences were loaded ("" when none was set). onKeyDown
	 * compares the current appState.configBundle against it to decide whether to restart.
	 */
	private String previousConfigBundle;
	private ConfigHolder configHolder = ConfigHolder.INSTANCE;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		/* initial set-up of the layout. */
		setTheme(android.R.style.Theme_Holo);
		super.onCreate(savedInstanceState);
		Logger.logWithException(2, "onCreate Config", null);
		setTitle(R.string.menu_settings);
		// Added here and removed in onDestroy, so the stack size tracks open screens; onPause
		// restarts only when the size exceeds 2.
		appState.activityStack.add(this);

		// Only the "SMARTPHONE" device_type is locked to portrait; any other value keeps the
		// default orientation.
		if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// prevent screenshots of the settings screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		appState.activityStack.remove(this);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checks, whether back button hit
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// "Standard" and "default" are stored as "". For example, if the screen loaded with ""
			// and the user picks "Standard", the value is reset to "", matches
			// previousConfigBundle "" and the screen just finishes.
			if (appState.configBundle.equals("Standard") || appState.configBundle.equals("default")) {
				appState.configBundle = "";
			}
			// Settings are saved before either the restart or the finish below.
			AppUtils.saveSettingsFromContext(getApplicationContext());

			// The restart check runs only with more than one bundle, the same condition under
			// which onResume assigns previousConfigBundle.
			if (appState.configBundles.length > 1) {
				if (!previousConfigBundle.equals(appState.configBundle)) {
					appState.defaultViewEntries = new ArrayList<String>();
					appFlowController.restartApp();
				}
				else {
					finish();
				}
			}
			else {
				finish();
			}
			// Back is consumed here in every branch, so the default back handling never runs.
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Only a pause with the screen off is handled; an ordinary pause with the screen on does
		// nothing beyond super.onPause.
		if (!powerManager.isScreenOn()) {
			// In resume mode the flag and the current locale are recorded and the background
			// handler is suspended; onResume later resumes it and closes the app if the locale
			// changed meanwhile.
			if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
				Logger.logWithException(2, "PAUSE-SLEEP-MODE", null);
				AppState.INSTANCE.deviceNameSet = true;
				AppState.INSTANCE.locale = Locale.getDefault();
				HandlerRegistry.getInstance().getBackgroundHandler().suspend();
			}
			else {
				// With two or fewer activities on the stack nothing happens; otherwise state is
				// saved for either logged-in state and the app restarts.
				if (AppState.INSTANCE.activityStack.size() > 2) {
					if (AppState.INSTANCE.loginState == LoginState.LOGGED_IN || AppState.INSTANCE.loginState == LoginState.LOGGED_IN_BOTH) {
						AppUtils.saveState();
					}
					AppFlowController.INSTANCE.restartApp();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logWithException(2, "onStop", null);

		boolean isInActive = false;

		// From Lollipop on, the ActivityTracker.foreground flag decides. Older versions treat the
		// app as inactive when the base activity of the top running task belongs to another
		// package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			isInActive = !ActivityTracker.foreground;
		}
		else {
			isInActive = !getPackageName().equals(((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).baseActivity.getPackageName());
		}

		if (isInActive) {
			if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
				Logger.logWithException(2, "PAUSE-HOME-BUTTON(STOP)", null);
				// The flag check keeps suspend from running twice when onPause already suspended
				// the handler on screen-off.
				if (!AppState.INSTANCE.deviceNameSet) {
					AppState.INSTANCE.deviceNameSet = true;
					AppState.INSTANCE.locale = Locale.getDefault();
					HandlerRegistry.getInstance().getBackgroundHandler().suspend();
				}
			}
			else {
				if (AppState.INSTANCE.loginState == LoginState.LOGGED_IN || AppState.INSTANCE.loginState == LoginState.LOGGED_IN_BOTH) {
					AppUtils.saveState();
				}
				// The waiting dialog is shown only once initialization has finished, before the
				// app is closed.
				if (AppState.INSTANCE.initialized) {
					ProgressDialogs.showWaitingDialog();
				}
				AppFlowController.INSTANCE.closeApp(UiEvent.CONFIG_ACTIVITY_ON_STOP);
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The flag is set before onResume is called directly, so the bundle handling in that call
		// can see it.
		configurationChanged = true;
		onResume();
	}

	/**
	 * Non-null while the obscured-touch alert is showing; it is the guard that keeps a second
	 * alert from being created.
	 */
	private AlertDialog touchObscuredDialog;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// An obscured touch is not passed to the views; it returns true and shows at most
		// one non-cancelable alert on the top activity, unless MainActivity is showing. The OK
		// button clears the field so a later obscured touch can alert again.
		if ((ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
			Logger.log(4, "touch obscured!");

			android.app.Activity activity = AppUtils.getTopActivity();

			if (touchObscuredDialog == null
				&& activity != null
				&& !FieldClearer.isActivityShown(activity, "MainActivity")
				) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false);
				builder.setMessage(R.string.err_touch_obscured);
				// The button text comes from the top activity's resources, the same activity the
				// builder uses.
				builder.setPositiveButton(AppUtils.getTopActivity().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							touchObscuredDialog.cancel();
							touchObscuredDialog = null;
						}
					});

				touchObscuredDialog = builder.create();
				touchObscuredDialog.show();

			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onResume() {
		super.onResume();

		Logger.logWithException(2, "onResume Config", null);

		// deviceNameSet true means onPause or onStop suspended the handler. The handler is
		// resumed, the flag cleared, and the app closed when the default locale no longer equals
		// the one recorded then.
		if (appState.deviceNameSet && ConfigHolder.INSTANCE.useResumeAfterBackground) {
			Logger.logWithException(2, "Resume status: " + HandlerRegistry.getInstance().getBackgroundHandler().resume(), null);
			appState.deviceNameSet = false;

			if (!Locale.getDefault().equals(appState.locale)) {
				AppFlowController.INSTANCE.closeApp(UiEvent.CONFIG_ACTIVITY_ON_RESUME);
			}
		}

		// Preferences are added only on the first resume. Later resumes only reapply the
		// certificatePolicy both layout and notification below.
		if (!configLoaded) {
			configLoaded = true;
			try {
				// Under the both policy, updateRequired is set and the settings_button layout is
				// used; a notification is shown only when savedStates is not empty.
				if (configHolder.certificatePolicy == CertificatePolicy.both) {
					appState.updateRequired = true;
					setContentView(R.layout.settings_button);
					if (!appState.savedStates.isEmpty()) {
						appFlowController.showNotification(this);
					}
				}
				addPreferencesFromResource(R.layout.settings);

				CheckBoxPreference play = (CheckBoxPreference) findPreference("cfg_play_notification");
				play.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
						// The listener applies the value itself and mirrors it into
						// appState.playNotification. Returning false stops the framework from applying the
						// change a second time.
						checkBoxPreference.setChecked(Boolean.parseBoolean(newValue.toString()));
						appState.playNotification = checkBoxPreference.isChecked();
						return false;
					}
				});

				// With fewer than two entries the default-view list is removed from the screen.
				if (appState.defaultViewEntries.size() < 2) {
					ListPreference listPref = (ListPreference) findPreference("default_view");
					getPreferenceScreen().removePreference(listPref);
				}
				else {
					ListPreference listPref = (ListPreference) findPreference("default_view");

					int preSize = appState.defaultViewEntries.size();
					String[] entries;
					// The message-list entry is left out, so the array is one shorter when it is
					// present. For example, [A, MessageList, B] gives size 3, an array of 2,
					// filled with A and B.
					if (appState.defaultViewEntries.contains(getString(R.string.menu_message_list))) {
						entries = new String[preSize - 1];
					}
					else {
						entries = new String[preSize];
					}
					int index = 0;
					for (int i = 0; i < appState.defaultViewEntries.size(); i++) {
						if (!appState.defaultViewEntries.get(i).equals(getString(R.string.menu_message_list))) {
							entries[index++] = appState.defaultViewEntries.get(i);
						}
					}

					listPref.setEntries(entries);
					// The display texts also serve as the stored values, so the saved default page
					// is the visible name.
					listPref.setEntryValues(entries);

					// A saved default page is preselected. When none is saved, the first entry is
					// selected and its value shown in the summary.
					if (!AppUtils.getDefaultLoginPage().equals("")) {
						listPref.setValue(AppUtils.getDefaultLoginPage());
						listPref.setSummary(getString(R.string.dlg_cfg_default_view_summary).replace("%s", AppUtils.getDefaultLoginPage()));
					}
					else {
						listPref.setValueIndex(0);
						listPref.setSummary(getString(R.string.dlg_cfg_default_view_summary).replace("%s", listPref.getValue()));
					}

					listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// The choice is saved at once; returning true lets the framework store
							// the value as well.
							AppUtils.saveDefaultLoginPage(newValue.toString());
							preference.setSummary(getString(R.string.dlg_cfg_default_view_summary).replace("%s", newValue.toString()));
							return true;
						}
					});
				}

				// setting the configurations
				if (appState.configBundles.length > 1) {
					final ListPreference listPreference = (ListPreference) findPreference("config_bundle");

					List<String> entries = new ArrayList<String>();
					// Display names drop a leading "config-" while the entry values keep the full
					// names. For example, "config-demo" is shown as "demo" but stored as
					// "config-demo".
					for (String str : appState.configBundles) {
						if (str.startsWith("config-")) {
							entries.add(str.substring("config-".length(), str.length()));
						}
						else {
							entries.add(str);
						}
					}
					listPreference.setEntries(entries.toArray(new String[entries.size()]));
					listPreference.setEntryValues(appState.configBundles);
					// after a configuration change the previously remembered bundle is kept
					if (appState.configBundle.equals("")) {
						// With no stored bundle, the first entry is only shown as selected;
						// appState.configBundle stays "", so back compares "" with "".
						listPreference.setValueIndex(0);
						listPreference.setSummary(getString(R.string.dlg_cfg_config_bundle_summary).replace("%s", listPreference.getValue()));

						if (!configurationChanged) {
							previousConfigBundle = "";
							appState.configBundle = "";
						}
						else {
							configurationChanged = false;
						}
					}
					else {
						// Otherwise the stored bundle is selected, and both previousConfigBundle
						// and appState.configBundle are taken from it for the back-key comparison.
						listPreference.setValue(appState.configBundle);
						String bundleName = appState.configBundle.startsWith("config-")
							? appState.configBundle.substring("config-".length(), appState.configBundle.length())
							: appState.configBundle;
						listPreference.setSummary(getString(R.string.dlg_cfg_config_bundle_summary).replace("%s", bundleName));

						if (!configurationChanged) {
							previousConfigBundle = appState.configBundle;
							appState.configBundle = listPreference.getValue();
						}
						else {
							configurationChanged = false;
						}
					}

					listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Each selection is written to appState and saved immediately, while
							// previousConfigBundle keeps the load-time value for the back-key
							// check.
							appState.configBundle = newValue.toString();
							String str = newValue.toString();
							if (str.startsWith("config-")) {
								str = str.substring("config-".length(), str.length());
							}
							preference.setSummary(getString(R.string.dlg_cfg_config_bundle_summary).replace("%s", str));
							AppUtils.saveSettingsFromContext(getApplicationContext());
							return true;
						}
					});
				}
				else {
					ListPreference listPreference = (ListPreference) findPreference("config_bundle");
					getPreferenceScreen().removePreference(listPreference);
				}
			}
			catch (Exception e) {
				Logger.logWithException(3, "on resume failed config.", e);
			}
		}
		else {
			if (configHolder.certificatePolicy == CertificatePolicy.both) {
				appState.updateRequired = true;
				setContentView(R.layout.settings_button);
				if (!appState.savedStates.isEmpty()) {
					appFlowController.showNotification(this);
				}
			}
		}

		// Set on every resume, whether or not the preferences were loaded in this call.
		MainActivity.uiActive = true;
	}

}
