/*
 * Shows a PIN entry screen for logging in with connected hardware, using the shared AppState,
 * AppFlowController and ConfigHolder singletons. Each onResume inflates the login layout again,
 * wires the login and cancel buttons, registers the PIN field with a FormValidator and a
 * SecureKeyboard, and writes the saved pin back into the field. onPause, onStop and
 * onConfigurationChanged copy the field text into pin so it survives that rebuild. A login click
 * disables both buttons, passes the PIN as a char array to the registered login handler and shows
 * a cancellable connecting dialog; cancelling that dialog disconnects the hardware.
 */
package com.selrira.midapp.astdemo.gui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.reactivation.HardwareReactivateActivity;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

/**
 * The user has to type in a UserPin for input verification.
 */
public class HardwareLoginActivity extends Activity {

	/**
	 * Created again on every onResume and bound to the PIN field; onKeyDown checks whether it is
	 * shown to decide what the back key does.
	 */
	private SecureKeyboard secureKeyboard;
	private FormValidator pinInputFilter;
	private AppState appState = AppState.INSTANCE;
	private AppFlowController navigator = AppFlowController.INSTANCE;
	private ConfigHolder appConfig = ConfigHolder.INSTANCE;
	/**
	 * Holds the PIN text between layout rebuilds: filled by readPinFromView and written back at
	 * the end of onResume. It is cleared on create, on any menu selection and when the connection
	 * is cancelled.
	 */
	private String pin = "";
	/**
	 * Set to this in onCreate; the forgot-PIN menu entry passes it to openWebView.
	 */
	private Activity loginActivity;

	/**
	 * Copies the current field text into pin so the next onResume can restore it after
	 * setContentView replaces the views.
	 */
	private void readPinFromView() {

		EditText pinField = (EditText) findViewById(R.id.pin);
		pin = pinField.getText().toString();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// The field value must be saved before onResume calls setContentView, which inflates a
		// fresh layout; without this step the typed PIN would be lost on a configuration change
		// that reaches this method.
		readPinFromView();
		onResume();
	}

	/** Called when the activity is first created. */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.logWithException(2, "onCreate Hardware Login", null);

		// Registers this screen in the shared activity stack; onDestroy removes it again.
		this.appState.activityStack.add(this);
		this.loginActivity = this;
		this.pin = "";
		// The screen is locked to portrait only when the device_type resource equals SMARTPHONE.
		if (this.getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Hook for menu creation.
	 * 
	 * @param menu
	 * @return the result of the super implementation
	 */
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {

		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.session_menu, menu);
		} catch (Exception e1) {
			Logger.logWithException(3, "on create options menu failed HW login.", e1);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		this.appState.activityStack.remove(this);
	}

	/**
	 * Hides the secure keyboard or returns to the menu when {@link KeyEvent#KEYCODE_BACK} is pressed.
	 * 
	 * @param keyCode {@link KeyEvent#KEYCODE_BACK}
	 * @param event {@link KeyEvent}
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// The back key is always consumed here. A press while the secure keyboard is open only
		// closes it. A press with the keyboard hidden disconnects the hardware instead of using
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (secureKeyboard.isShown()) {
				secureKeyboard.hide();
			} else {
				navigator.disconnectHardware();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Handles click on menu entry.
	 * 
	 * @param item
	 * @return always true
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {

		// Any menu choice wipes both the field and the stored pin, so the PIN is not restored when
		// the user returns from the chosen screen.
		EditText pinField = (EditText) findViewById(R.id.pin);
		pinField.setText("");
		pin = "";

		super.onOptionsItemSelected(item);
		// Handle item selection
		try {
			switch (item.getItemId()) {
			case R.id.item_deactivate:
				navigator.logout();
				break;

			case R.id.item_settings:
				navigator.startActivityOfClass(this, ConfigActivity.class);
				break;

			case R.id.item_info:
				navigator.startActivityOfClass(this, AboutActivity.class);
				break;

			case R.id.item_forgot_pin:
				navigator.openWebView(appConfig.forgotPinUrlHardware, loginActivity);
				break;

			case R.id.item_reactivate:

				Intent recoveryReactivateIntent = new Intent(this, HardwareReactivateActivity.class);
				// The reactivation screen receives CALLED_BY_USER set to true.
				recoveryReactivateIntent.putExtra("CALLED_BY_USER", true);
				startActivity(recoveryReactivateIntent);
				break;
			default:
				break;
			}
		} catch (Exception e1) {
			Logger.logWithException(3, "on options item selected failed HW login.", e1);
		}
		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();
		readPinFromView();
	}

	/** Hook for menu preparation.
	 * @param menu
	 * @return always true
	 */
	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {

		try {
			// The default view entries are collected only while the list is empty. An item with
			// order 1 is added only if its title matches the web view, message sign or QR login
			// string and the matching config flag is on. For example, with useWebView true and
			// useQRCode false, only the web view title is added.
			if (appState.defaultViewEntries.size() == 0) {
				for (int i = 0; i < menu.size(); i++) {
					if (menu.getItem(i).getOrder() == 1) {
						if ((menu.getItem(i).toString().equals(this.getString(R.string.menu_web_view)) && appConfig.useWebView)
								|| (menu.getItem(i).toString().equals(this.getString(R.string.menu_message_sign)) && appConfig.useMessageSign)
								|| (menu.getItem(i).toString().equals(this.getString(R.string.menu_qr_login)) && appConfig.useQRCode)) {
							appState.defaultViewEntries.add(menu.getItem(i).toString());
						}
					}
				}
			}
			settingsItem.setVisible(true);
			infoItem.setVisible(true);
			forgotPinItem.setVisible(true);

			// The forgot-PIN entry is hidden only when the configured URL is the literal text
			// null, in any letter case; otherwise it stays visible.
			if (!("null".equalsIgnoreCase(this.appConfig.forgotPinUrlHardware))) {
				forgotPinItem.setVisible(true);
			} else {
				forgotPinItem.setVisible(false);
			}
			// The reactivate entry is shown exactly when showPinUnblockDialog is set.
			reactivateItem.setVisible(this.appConfig.showPinUnblockDialog);
		} catch (Exception e1) {
			Logger.logWithException(3, "on prepare options menu failed HW login.", e1);
		}
		// The method returns true whatever the super implementation returns, so the menu is always
		// displayed.
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public final void onResume() {

		super.onResume();
		Logger.logWithException(2, "onResume Hardware Login", null);
		// Each resume clears the activation code and marks the flow as being in the LOGIN step.
		this.appState.activationCode = "";
		this.appState.currentStep = FlowStep.LOGIN;
		try {
			// A new layout is inflated each time, so every listener, the validator and the
			// keyboard below must be set up again here.
			setContentView(R.layout.login);

			// When the DISABLE_LOGIN extra is true, both buttons start disabled.
			if (this.getIntent().getBooleanExtra("DISABLE_LOGIN", false)) {
				findViewById(R.id.btn_login).setEnabled(false);
				findViewById(R.id.btn_hardware_cancel).setEnabled(false);
			}
			AppUtils.setViewText(this, R.id.logon_title, this.getString(R.string.dlg_logon_hardware_title));

			findViewById(R.id.air_logo).setVisibility(View.VISIBLE);

			// The cancel button is wired only when the certificate policy is both. Its click
			// disables both buttons before disconnecting, so no login can start during the
			// disconnect. A notification is shown only if saved states exist.
			if (appConfig.certificatePolicy == CertificatePolicy.both) {
				AppUtils.setViewText(this, R.id.logon_title, this.getString(R.string.dlg_logon_hardware_title));
				findViewById(R.id.air_logo).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_hardware_cancel).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_hardware_cancel).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(final View v) {
								findViewById(R.id.btn_login).setEnabled(false);
								findViewById(R.id.btn_hardware_cancel).setEnabled(false);
								navigator.disconnectHardware();
							}
						});
				if (!appState.savedStates.isEmpty()) {
					navigator.showNotification(this);
				}
			}
			findViewById(R.id.btn_login).setOnClickListener(this.loginClickListener);

			EditText editText = (EditText) this.findViewById(R.id.pin);

			editText.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

					// The keyboard's editor action clicks the login button only while that button
					// is enabled. Returning false also leaves the action to the default handling.
					if (findViewById(R.id.btn_login).isEnabled()) {
						findViewById(R.id.btn_login).performClick();
					}
					return false;
				}
			});

			pinInputFilter = new FormValidator();
			pinInputFilter.addField(editText, ".*", 32, false);

			// Secure Keyboard
			findViewById(R.id.id_keyBoard).setVisibility(View.GONE);

			secureKeyboard =
					new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
			secureKeyboard.registerEditText(R.id.pin, R.xml.keypadspecial);
			editText.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {

					if (hasFocus) {
						secureKeyboard.show(1);
					}
				}
			});
			editText.setTypeface(Typeface.DEFAULT);
			// Restores the saved pin into the newly inflated field.
			AppUtils.setViewText(this, R.id.pin, pin);
		} catch (Exception e) {
			Logger.logWithException(3, "on resume failed HW login.", e);
		}
	}

	/**
	 * Keeps the entered PIN.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		readPinFromView();
	}

	/** Checks the entered PIN and starts the login. */
	private OnClickListener loginClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {

			try {
				// A click that arrives while the button is already disabled is only logged, so one
				// login is not started twice.
				if (!findViewById(R.id.btn_login).isEnabled()) {
					Logger.logWithException(1, appState.logPrefix + "button activation clicked again", null);
					return;
				}

				// Both buttons stay disabled from here on; only enableButtonsListener, attached to
				// the empty-PIN alert, enables them again.
				findViewById(R.id.btn_login).setEnabled(false);
				findViewById(R.id.btn_hardware_cancel).setEnabled(false);

				pin = AppUtils.getViewText(HardwareLoginActivity.this, R.id.pin);

				boolean abort = false;

				// A null or empty PIN shows the alert with code 504 and stops the login, and the
				// alert's listener turns the buttons back on.
				if (pin == null || pin.length() <= 0) {
					AlertDialogs.showAlert(R.string.err_pin_not_entered, 504, enableButtonsListener, false);
					abort = true;
				}

				if (!abort) {
					// The PIN goes to the login handler as a char array together with the stored
					// user name. The connecting dialog is shown next, and the visible field is
					// then cleared.
					HandlerRegistry.getInstance().getLoginHandler().doLogin(pin.toCharArray(), appState.userName);
					ProgressDialogs.showConnectingDialog(R.string.connecting_midentity,
							R.string.cancel, cancelConnectListener, true, 0);
					EditText pinField = (EditText) findViewById(R.id.pin);
					pinField.setText("");
				}
			} catch (Exception e1) {
				Logger.logWithException(3, "button listener failed HW login.", e1);
			}
		}
	};
	private DialogInterface.OnClickListener enableButtonsListener = new DialogInterface.OnClickListener() {

		public void onClick(final DialogInterface dialogInterface, final int i) {
			findViewById(R.id.btn_login).setEnabled(true);
			findViewById(R.id.btn_hardware_cancel).setEnabled(true);
		}

	};

	/**
	 * Cancelling the connecting dialog clears pin and the PIN field of the activity that AppUtils
	 * reports as topmost, then disconnects the hardware.
	 */
	private DialogInterface.OnClickListener cancelConnectListener = new DialogInterface.OnClickListener() {

		public void onClick(final DialogInterface dialogInterface, final int i) {

			pin = "";
			EditText pinField = (EditText) AppUtils.getTopActivity().findViewById(R.id.pin);
			pinField.setText("");
			navigator.disconnectHardware();
		}
	};

}
