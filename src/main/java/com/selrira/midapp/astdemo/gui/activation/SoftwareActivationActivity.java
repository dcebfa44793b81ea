/*
 * Drives a software-activation form where the user enters a user ID, an activation number, a PIN
 * twice and an optional tenant ID, which are validated and then handed to the registry's
 * activation handler. The five string fields mirror the EditTexts. captureInputs copies the views
 * into the fields on pause, stop and configuration change. onResume rebuilds the layout with
 * setContentView and writes the fields back, so entries survive the views being replaced. The
 * activate button is disabled on each click and re-enabled by clearInputs, which the retry dialog
 * of a failed validation calls, while menu handling, back-key handling and view hardening run
 * around this flow using the shared AppState, AppFlowController and ConfigHolder singletons.
 */
package com.selrira.midapp.astdemo.gui.activation;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.initialization.InitializationHandler;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.MaintenanceActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.ResumeEvent;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;
import view.guard.HardenerLog;
import view.guard.ViewHardener;
import hardening.api.core.provider.HardenerProvider;

public class SoftwareActivationActivity extends Activity {

	private AppState appState = AppState.INSTANCE;
	private AppFlowController navigator  = AppFlowController.INSTANCE;
	private ConfigHolder appConfig = ConfigHolder.INSTANCE;

	/**
	 * Copies of the form's text that outlive each setContentView in onResume and are the values
	 * passed to the activation handler; an empty string, not null, means nothing entered.
	 */
	private String userId = "";
	private String activationNumber = "";
	private String pin = "";
	private String pinReenter = "";
	private String tenantId = "";

	/**
	 * Recreated in each full onResume, so it always belongs to the current layout rather than a
	 * replaced one.
	 */
	private SecureKeyboard secureKeyboard;
	private FormValidator inputFilter;

	private View.OnClickListener activateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			try {
				// The enabled check turns a second tap, or an Enter from the tenant field, into a
				// no-op while a request is pending; after a successful validation the button stays
				// disabled and only clearInputs turns it back on.
				if(!findViewById(R.id.btn_activation).isEnabled()){
					return;
				}
				findViewById(R.id.btn_activation).setEnabled(false);

				// validateInputs returns 0 only when every check passes; on failure it has already
				// shown an alert whose retry handler re-enables the button.
				if(validateInputs() == 0) {
					startActivation();
				}
			}catch (Exception e) {
				Logger.logWithException(3, "button listener failed SW activation.", e);
			}
		}
	};    

	/**
	 * Attached to every validation alert; mode 2 keeps user ID, activation number and tenant ID
	 * but wipes both PIN fields and views.
	 */
	private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			clearInputs(2);
		}
	};

	/**
	 * Cancel on the connecting dialog abandons the activation by restarting the app.
	 */
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			navigator.restartApp();
		}
	};

	private void startActivation() {
		try {
			// The views are blanked before the request, but the fields filled by validateInputs
			// still hold the values, so the handler still receives them, and a later onResume
			// writes them back into the new layout.
			AppUtils.setViewText(this, R.id.init_userid, "");
			AppUtils.setViewText(this, R.id.init_actnumber, "");
			AppUtils.setViewText(this, R.id.init_pin, "");
			AppUtils.setViewText(this, R.id.init_pin_reenter, "");
			AppUtils.setViewText(this, R.id.init_tenant_id, "");
			// Example: tenantId "" calls activate(pin, userId, activationNumber), while tenantId
			// "T1" calls activateWithCode with the tenant as fourth argument.
			if(tenantId != null && !"".equals(tenantId)) {
				HandlerRegistry.getInstance().getActivationHandler().activateWithCode(pin, userId, activationNumber, tenantId);
			}
			else {
				HandlerRegistry.getInstance().getActivationHandler().activate(pin, userId, activationNumber);
			}

			// The progress dialog appears only if busy is still false after the handler call;
			// onResume resets busy to false.
			if(!appState.busy) {
				ProgressDialogs.showConnectingDialog(R.string.activating, R.string.cancel, cancelListener , true, 0);
			}
		}catch (Exception e) {
			Logger.logWithException(3, "SW activation failed.", e);
		}
	}

	/**
	 * Each view is null-checked so this can run from onPause or onStop even when a field is
	 * absent; the field of a missing view keeps its old value.
	 */
	private void captureInputs() {
		EditText userIdTextInput = (EditText) findViewById(R.id.init_userid);
		EditText activationNumberInput = (EditText) findViewById(R.id.init_actnumber);
		EditText pinInput = (EditText) findViewById(R.id.init_pin);
		EditText pinReenterInput = (EditText) findViewById(R.id.init_pin_reenter);
		EditText tenantidInput = (EditText) findViewById(R.id.init_tenant_id);

		if (userIdTextInput != null) {
			userId = userIdTextInput.getText().toString();
		}

		if (activationNumberInput != null) {
			activationNumber = activationNumberInput.getText().toString();
		}

		if (pinInput != null) {
			pin = pinInput.getText().toString();
		}

		if (pinReenterInput != null) {
			this.pinReenter = pinReenterInput.getText().toString();
		}

		if (tenantidInput != null) {
			tenantId = tenantidInput.getText().toString();
		}
	}

	/**
	 * Mode 1 clears all five views and fields, mode 2 clears only the two PIN views and fields,
	 * and any other value only re-enables the button. Unlike captureInputs, the views are not
	 * null-checked here, so the software_activation layout must already be set.
	 */
	public void clearInputs(int retry) {
		findViewById(R.id.btn_activation).setEnabled(true);
		if(retry == 1) {
			EditText userIdTextInput = (EditText) findViewById(R.id.init_userid);
			EditText activationNumberInput = (EditText) findViewById(R.id.init_actnumber);
			EditText pinInput = (EditText) findViewById(R.id.init_pin);
			EditText pinReenterInput = (EditText) findViewById(R.id.init_pin_reenter);
			EditText tenantidInput = (EditText) findViewById(R.id.init_tenant_id);

			userIdTextInput.setText("");
			activationNumberInput.setText("");
			pinInput.setText("");
			pinReenterInput.setText("");
			tenantidInput.setText("");

			pin = "";
			pinReenter = "";
			userId = "";
			activationNumber = "";
			tenantId = "";
		}else if(retry == 2) {
			EditText pinInput = (EditText) findViewById(R.id.init_pin);
			EditText pinReenterInput = (EditText) findViewById(R.id.init_pin_reenter);
			pinInput.setText("");
			pinReenterInput.setText("");
			pin = "";
			pinReenter = "";
		}
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inputs are captured before onResume is called directly, because onResume replaces the
		// layout with setContentView and refills it from the fields.
		captureInputs();
		this.onResume();
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.logWithException(2, "onCreate Software Activation", null);
		// Added to the shared stack here and removed in onDestroy, so the stack holds this
		// activity only during its lifetime.
		appState.activityStack.add(this);

		if(getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.session_menu, menu);
		}catch (Exception e) {
			Logger.logWithException(3, "on create options menu failed SW activation.", e);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		appState.activityStack.remove(this);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first closes the secure keyboard if it is shown. Otherwise, during CREATE_NEW_USER
		// it wipes the entries and finishes only this screen, and in any other step it closes the
		// app; in every case the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(secureKeyboard.isShown()) {
				secureKeyboard.hide();
				return true;
			}
			if(appState.currentStep == FlowStep.CREATE_NEW_USER) {
				userId = "";
				activationNumber = "";
				pin ="";
				pinReenter ="";
				tenantId = "";
				finish();
				return true;
			}else {
				navigator.closeApp(UiEvent.SOFTWARE_ACTIVATION_ACTIVITY_ON_KEY_DOWN);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// reset PIN inputs
		EditText pinInput = (EditText) findViewById(R.id.init_pin);
		EditText pinReenterInput = (EditText) findViewById(R.id.init_pin_reenter);
		if(pinInput != null) {
			pinInput.setText("");
		}
		if(pinReenterInput != null) {
			pinReenterInput.setText("");
		}
		// Clearing happens before any menu action, so leaving for About, settings or a web view
		// never brings the PIN back in onResume.
		pin = "";
		pinReenter = "";
		super.onOptionsItemSelected(item);
		try {
			switch (item.getItemId()) {
			case R.id.item_info:
				navigator.startActivityOfClass(this, AboutActivity.class);
				break;
			case R.id.item_new_user:
				navigator.openWebView(appConfig.requestActivationNumberUrl, this);
				break;
			case R.id.item_forgot_activation:
				navigator.openWebView(appConfig.forgotActivationNumberUrl, this);
				break;
			case R.id.item_settings:
				navigator.startActivityOfClass(this, ConfigActivity.class);

				break;
			case R.id.item_deactivate:
				navigator.logout();
				break;
			default:
				break;
			}
		}catch (final Exception e) {
			Logger.logWithException(3, "on options item selected failed SW activation.", e);

		}
		// Always reports the item as handled, even if the chosen action threw.
		return true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		captureInputs();
	}

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		try {
			// The list is filled only while it is empty, so later calls leave it unchanged. An
			// item is added when its order is 1 and its title equals one of five menu strings
			// whose matching config flag is set; for example, an order-1 item titled menu_otp is
			// added only when useOTP is true.
			if(appState.defaultViewEntries.size() == 0) {
				for(int i = 0; i < menu.size(); i++) {
					if((menu.getItem(i).getOrder() == 1) && 
							(menu.getItem(i).toString().equals(getString(R.string.menu_web_view)) && appConfig.useWebView ||
									menu.getItem(i).toString().equals(getString(R.string.menu_message_sign)) && appConfig.useMessageSign ||
									menu.getItem(i).toString().equals(getString(R.string.menu_qr_login)) && appConfig.useQRCode ||
									menu.getItem(i).toString().equals(getString(R.string.menu_message_list)) && appConfig.useInbox ||
									menu.getItem(i).toString().equals(getString(R.string.menu_otp)) && appConfig.useOTP)) {
						appState.defaultViewEntries.add(menu.getItem(i).toString());
					}
				}
			}
			// Settings and info are always shown, and the two web-view entries only when their
			// configured URL is not the text "null" in any letter case.
			settingsItem.setVisible(true);
			infoItem.setVisible(true);
			if(!"null".equalsIgnoreCase(appConfig.requestActivationNumberUrl)) {
				newUserItem.setVisible(true);
			}
			if(!"null".equalsIgnoreCase(appConfig.forgotActivationNumberUrl)) {
				forgotActivationItem.setVisible(true);
			}
		}catch(Exception e) {
			Logger.logWithException(3, "on prepare options menu failed SW activation.", e);
		}
		super.onPrepareOptionsMenu(menu);
		// Returns true regardless of the super call, so the menu is always displayed.
		return true;
	}

	@Override
	public final void onResume() {

		super.onResume();

		Logger.log(2, "view harded in Software Activation");

		// Uninitialized while logging off, the layout, listeners and keyboard are not set up at
		// all; otherwise an uninitialized app starts its init below, as the login screen does.
		if(!appState.initialized && appState.currentStep == FlowStep.LOGGING_OFF) {
			Logger.log(4, "sdk is not initialized for sdk");
			return;
		}

		// harden the content view, also against reading passwords
		HardenerProvider.getInstance();
		View contentView = findViewById(android.R.id.content);
		// Always true here, so password-reading protection is attempted whenever the hardener is
		// enabled.
		boolean preventReadingPasswords = true;
		if (contentView != null) {
			ViewHardener viewHardener = ViewHardener.INSTANCE;
			HardenerLog.LOGGER.log("ViewHardener", "Harden the view v=" + contentView + " preventReadingPasswords=" + preventReadingPasswords);
			// The applied flag is reset before each pass; when hardening is disabled, only a log
			// line is written.
			ViewHardener.hardeningApplied = false;
			if (!ViewHardener.enabled) {
				HardenerLog.LOGGER.log("ViewHardener", "hardenView [+] view hardener is disabled, leaving");
			} else {
				if (preventReadingPasswords) {
					try {
						viewHardener.preventPasswordReading();
					} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
						HardenerLog.LOGGER.log("ViewHardener", "hardenView [-] cannot prevent reading passowrds", e);
					}
				}
				viewHardener.protectView(contentView);
				viewHardener.protectInputs(contentView);
				viewHardener.protectChildren(contentView);
			}
		}
		Logger.log(2, "view harded in Software Activation");

		Logger.logWithException(2, "onResume Software Activation", null);
		// Clears busy so that a new activation can show its progress dialog.
		appState.busy = false;
		try {
			// Setting the layout on every resume yields fresh views, so the listeners, keyboard
			// and validator below are rebuilt each time and the saved fields are written back.
			setContentView(R.layout.software_activation);
			if(!appState.initialized && appState.currentStep != FlowStep.LOGGING_OFF) {
				appState.dialogShown = false;
				((InitializationHandler)HandlerRegistry.getInstance().getInitializationHandler()).init(ResumeEvent.SOFTWARE_ACTIVATION_ACTIVITY_ON_RESUME);
				// The button stays disabled while the initialization started on this resume runs.
				findViewById(R.id.btn_activation).setEnabled(false);
			}

			AppUtils.setViewText(this, R.id.init_userid, userId);
			AppUtils.setViewText(this, R.id.init_actnumber, activationNumber);
			AppUtils.setViewText(this, R.id.init_pin, pin);
			AppUtils.setViewText(this, R.id.init_pin_reenter, pinReenter);
			AppUtils.setViewText(this, R.id.init_tenant_id, tenantId);


			// activate button
			findViewById(R.id.btn_activation).setOnClickListener(activateClickListener);
			// The keyboard container starts hidden; each field is registered with one of two key
			// layouts, with the activation number and both PINs using keypadspecial.
			findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
			secureKeyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
			secureKeyboard.registerEditText(R.id.init_actnumber, R.xml.keypadspecial);
			secureKeyboard.registerEditText(R.id.init_userid, R.xml.keypad);
			secureKeyboard.registerEditText(R.id.init_pin, R.xml.keypadspecial);
			secureKeyboard.registerEditText(R.id.init_pin_reenter, R.xml.keypadspecial);
			secureKeyboard.registerEditText(R.id.init_tenant_id, R.xml.keypad);

			EditText userIdTextInput = (EditText)findViewById(R.id.init_userid);
			EditText activationNumberInput = (EditText)findViewById(R.id.init_actnumber);
			EditText pinInput = (EditText)findViewById(R.id.init_pin);
			EditText pinReenterInput = (EditText)findViewById(R.id.init_pin_reenter);
			EditText tenantidInput = (EditText)findViewById(R.id.init_tenant_id);

			// Focus switches the keyboard mode: user ID and tenant set mode 0, activation number
			// and PINs set mode 1. Leaving the user ID sets 1, and leaving the activation number
			// sets 0.
			userIdTextInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus == true) {
						secureKeyboard.setMode(0);
					} else {
						secureKeyboard.setMode(1);
					}
				}
			});
			activationNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus == true) {
						secureKeyboard.setMode(1);
					} else {
						secureKeyboard.setMode(0);
					}
				}
			});
			pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus == true) {
						secureKeyboard.setMode(1);
					}
				}
			});
			pinReenterInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus == true) {
						secureKeyboard.setMode(1);
					}
				}
			});
			tenantidInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (hasFocus == true) {
						secureKeyboard.setMode(0);
					}
				}
			});

			tenantidInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Enter on the tenant field submits through the button, but only while the
					// button is enabled; returning false leaves the default editor handling in
					// place.
					if(findViewById(R.id.btn_activation).isEnabled()) {
						findViewById(R.id.btn_activation).performClick();
					}
					return false;
				}});

			pinInput.setTypeface(Typeface.DEFAULT);
			pinReenterInput.setTypeface(Typeface.DEFAULT);

			inputFilter = new FormValidator();

			// The tenant ID is not registered with the validator; the other fields get a pattern
			// plus a length limit of 64 or 32, with the activation number using the configured
			// activationRegexp.
			inputFilter.addField(userIdTextInput,".*", 64, false);
			inputFilter.addField(activationNumberInput, appConfig.activationRegexp, 32, false);
			inputFilter.addField(pinInput, ".*", 32, false);
			inputFilter.addField(pinReenterInput, ".*", 32, false);

			// MaintenanceActivity opens only when logging is enabled, the step is neither ALERT
			// nor LOGGING_OFF, and maintenanceUrl is not the string "null".
			if(appState.loggingEnabled && appState.currentStep != FlowStep.ALERT && appState.currentStep != FlowStep.LOGGING_OFF && !"NULL".equalsIgnoreCase(appConfig.maintenanceUrl)) {
				navigator.startActivityOfClass(this, MaintenanceActivity.class);
			}
		}catch (Exception e) {
			Logger.logWithException(3, "on resume failed SW activation.", e);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		captureInputs();
	}  

	/**
	 * Reads the current view text into the fields, then checks them in a fixed order and reports
	 * only the first failure. It returns -1 after showing that alert, or 0 when all checks pass.
	 */
	private int validateInputs() {

		int errorCode = -1;

		//AUSNAHME: allow the Tenant ID to be empty
		userId = AppUtils.getViewText(this, R.id.init_userid);
		activationNumber = AppUtils.getViewText(this, R.id.init_actnumber);
		pin = AppUtils.getViewText(this, R.id.init_pin);
		pinReenter = AppUtils.getViewText(this, R.id.init_pin_reenter);
		tenantId = AppUtils.getViewText(this, R.id.init_tenant_id);

		// Example: PIN "1234" and re-entry "1235", both matching pinRegexp, reach the last check,
		// which clears both PIN views and shows alert 109. Every failing PIN check clears at least
		// the other PIN view, so the pair is entered again together.
		if (userId == null || userId.length() <= 0) {
			AlertDialogs.showAlert(R.string.err_userid_not_entered, 100, retryListener, false);
		} else if (activationNumber == null || activationNumber.length() <= 0) {
			AlertDialogs.showAlert(R.string.err_activation_number_not_entered, 101, retryListener, false);		
		} else if (!AppFlowController.matches(activationNumber, appConfig.activationRegexp)) {
			AlertDialogs.showAlert(R.string.err_activation_regex, 111, retryListener, false);
		} else if (pin == null || pin.length() <= 0) {
			AppUtils.setViewText(this, R.id.init_pin_reenter, "");
			AlertDialogs.showAlert(R.string.err_pin_not_entered, 102, retryListener, false);
		} else if (!pin.matches(appConfig.pinRegexp)) {
			AppUtils.setViewText(this, R.id.init_pin_reenter, "");
			AppUtils.setViewText(this, R.id.init_pin, "");
			AlertDialogs.showAlert(R.string.err_pin_regexp, 107, retryListener, false);
		} else if (pinReenter == null || pinReenter.length() <= 0) {
			AppUtils.setViewText(this, R.id.init_pin, "");
			AlertDialogs.showAlert(R.string.err_pin_not_reentered, 103, retryListener, false);
		} else if (!pinReenter.matches(appConfig.pinRegexp)) {
			AppUtils.setViewText(this, R.id.init_pin_reenter, "");
			AppUtils.setViewText(this, R.id.init_pin, "");
			AlertDialogs.showAlert(R.string.err_pin_regexp, 108, retryListener, false);
		} else if (!pin.equals(pinReenter)) {
			AppUtils.setViewText(this, R.id.init_pin_reenter, "");
			AppUtils.setViewText(this, R.id.init_pin, "");
			AlertDialogs.showAlert(R.string.err_pins_do_not_match, 109, retryListener, false);
		} else {
			errorCode = 0;
		}

		return errorCode;
	}
}
