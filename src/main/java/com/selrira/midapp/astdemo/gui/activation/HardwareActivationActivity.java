/*
 * Collects a user ID and a hardware activation number, checks them, and passes them to the
 * registered activation handler, or disconnects the hardware on cancel or back. The layout is
 * rebuilt in onResume, so the typed text lives in two string fields: readInputFields saves it on
 * pause, stop and configuration change, and onResume writes it back. Clicking OK disables both
 * buttons, then runs validateInput and startActivation in that order. A failed check leaves the
 * buttons disabled until the alert's listener enables them again.
 */
package com.selrira.midapp.astdemo.gui.activation;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

/**
 * This class is used to perform hardware-based activation.
 */
public class HardwareActivationActivity extends Activity {
	private AppState appState = AppState.INSTANCE;
	private AppFlowController navigator = AppFlowController.INSTANCE;
	private SecureKeyboard secureKeyboard;
	private FormValidator inputFilter;
	private ConfigHolder config = ConfigHolder.INSTANCE;
	/**
	 * Copies of the typed text that outlive each setContentView; back, cancel, a menu choice and
	 * an error alert all reset them to empty.
	 */
	private String userId = "";
	private String hardwareActivationNumber = "";

	/**
	 * Saves the current text before onResume inflates the layout again for the new configuration,
	 * so the entries are not lost.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		readInputFields();
		onResume();
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logWithException(2, "onCreate Hardware Activation", null);
		
		// Register the activity in the list of the current activities.
		appState.activityStack.add(this);
		
		//Fix screen orientation for SMARTPHONE
		String deviceType = getResources().getString(R.string.device_type);
		if (deviceType.equals("SMARTPHONE")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.session_menu, menu);
		} catch (Exception e) {
			Logger.logWithException(3, "on create options menu failed HW activation.", e);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Unregister the activity from the list of the current activities.
		appState.activityStack.remove(this);
		
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// back key hides the secure keyboard if shown, otherwise disconnects hardware
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (secureKeyboard.isShown()){
				secureKeyboard.hide();
				return true;
			}
			findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(false);
			findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(false);
			userId = "";
			hardwareActivationNumber = "";
			
			navigator.disconnectHardware();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Both stored entries are cleared before any menu action, so a later onResume shows empty
		// fields.
		super.onOptionsItemSelected(item);
		try {
			int itemId = item.getItemId();
			userId = "";
			hardwareActivationNumber = "";
			switch (itemId) {
			case R.id.item_settings: {
				navigator.startActivityOfClass(this, ConfigActivity.class);
				break;
			}
			case R.id.item_info: {
				navigator.startActivityOfClass(this, AboutActivity.class);
				break;
			}
			case R.id.item_new_user: {
				navigator.openWebView(config.requestActivationNumberUrl,this);
				break;
			}
			case R.id.item_forgot_activation: {
				navigator.openWebView(config.forgotActivationNumberUrl, this);
				break;
			}
			case R.id.item_deactivate: {
				navigator.logout();
				break;
			}
			}
		} catch (Exception e) {
			Logger.logWithException(3, "on options item selected failed HW activation.", e);
		}
		// Always reports the item as handled, even for an unknown ID or after a logged exception.
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		readInputFields();
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// Makes the four entries visible; a failure is only logged and the menu is still
			// prepared by the superclass.
			settingsItem.setVisible(true);
			infoItem.setVisible(true);
			newUserItem.setVisible(true);
			forgotActivationItem.setVisible(true);
		} catch (Exception e) {
			Logger.logWithException(3, "on prepare options menu failed HW activation.", e);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onResume() {
		super.onResume();
		Logger.logWithException(2, "onResume Hardware Activation", null);
		try {
			// The content view is set on every resume, which gives fresh views each time;
			// listeners, validator and keyboard are therefore rebuilt below, and the stored text
			// is written back into the new fields.
			setContentView(R.layout.hardware_activation);

			if (config.certificatePolicy == CertificatePolicy.both) {
				appState.updateRequired = true;
			}

			// restore userId and hardwareActivationNumber
			AppUtils.setViewText(this, R.id.init_userid, userId);
			AppUtils.setViewText(this, R.id.init_hardware_actnumber, hardwareActivationNumber);

			final EditText userIdEdit, hardwareActivationNumberEdit;
			userIdEdit = (EditText) findViewById(R.id.init_userid);
			hardwareActivationNumberEdit = (EditText) findViewById(R.id.init_hardware_actnumber);

			// The editor action on the number field acts like pressing OK while OK is enabled;
			// returning false lets the default editor handling continue.
			hardwareActivationNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

					if (findViewById(R.id.btn_init_hardware_activate_ok).isEnabled()) {
						findViewById(R.id.btn_init_hardware_activate_ok).performClick();
					}

					return false;
				}
			});

			inputFilter = new FormValidator();

			// userid valid anything
			inputFilter.addField(userIdEdit, ".*", 64 , false);
			// hardware act number - must match the configured pattern
			inputFilter.addField(hardwareActivationNumberEdit, config.activationRegexp,32,false);


			secureKeyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);

			secureKeyboard.registerEditText(R.id.init_hardware_actnumber, R.xml.keypadspecial);
			secureKeyboard.registerEditText(R.id.init_userid, R.xml.keypadspecial);

			// The keyboard mode follows the focused field: 0 while the user ID has focus, 1 while
			// the number has focus, since each field sets the opposite mode when it loses focus.
			userIdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						secureKeyboard.setMode(0);
					} else {
						secureKeyboard.setMode(1);
					}
				}
			});

			hardwareActivationNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						secureKeyboard.setMode(1);
					} else {
						secureKeyboard.setMode(0);
					}
				}
			});
			// hide keyboard
			findViewById(R.id.id_keyBoard).setVisibility(View.GONE);

			findViewById(R.id.btn_init_hardware_activate_ok).setOnClickListener(activateClickListener);

			// Under the hardware policy cancel shares the activate listener, so it also disables
			// both buttons and ignores repeated clicks; otherwise it clears the entries and
			// disconnects without touching the buttons.
			if (config.certificatePolicy == CertificatePolicy.hardware) {
				findViewById(R.id.btn_init_hardware_activate_cancel).setOnClickListener(activateClickListener);
			} else {
				findViewById(R.id.btn_init_hardware_activate_cancel).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						userId = "";
						hardwareActivationNumber = "";
						navigator.disconnectHardware();
					}
				});

				// The notification is shown only outside the hardware policy, and only when saved
				// states exist.
				if (!appState.savedStates.isEmpty()) {
					navigator.showNotification(this);
				}
			}
		} catch (Exception e) {
			Logger.logWithException(3, "on resume failed HW activation.", e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		readInputFields();
	}
	
	
	/**
	 * Validates the entered input, shows an alert on failure.
	 * Returns 0 on success, -1 otherwise.
	 */
	private int validateInput() {
		// Returns 0 on success and -1 on failure. Both entries are stored in the fields first, so
		// startActivation sends exactly what was checked here.
		int result = -1;
		boolean matchesRegex = false;
		String userid = AppUtils.getViewText(this, R.id.init_userid);
		String hwActNumber = AppUtils.getViewText(this, R.id.init_hardware_actnumber);
		userId = userid;
		hardwareActivationNumber = hwActNumber;

		// check userId
		if (userid == null || userid.length() <= 0) {
			// not entered
			AlertDialogs.showAlert(R.string.err_userid_not_entered, 104, errorDialogListener, false);
			return result;
		}
		// check HW activationNumber

		// hardware activation number must match the configured pattern
		matchesRegex = AppFlowController.matches(hwActNumber, config.activationRegexp);

		// An empty number gets the not-entered alert, whatever the pattern.
		if(!matchesRegex && hwActNumber.length() > 0){
			AlertDialogs.showAlert(R.string.err_activation_regex, 110, errorDialogListener, false);
		} else if (hwActNumber == null || hwActNumber.length() <= 0) {
			// not entered
			AlertDialogs.showAlert(R.string.err_activation_hardware_number_not_entered, 105, errorDialogListener, false);
		} else {
			// activation number must contain only ASCII characters
			String str = hwActNumber;
			boolean invalidCharFound = false;
			// Stops at the first character above 127, since a single one is enough to reject the
			// number.
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c > 127) {
					invalidCharFound = true;
					break;
				}
			}
			if (invalidCharFound) {
				AlertDialogs.showAlert(R.string.err_wrong_credentials, 106, errorDialogListener, false);
			} else {
				result = 0;
			}
		}
		return result;
	}

	private void startActivation() {
		// The visible fields are cleared before the handler is called; the values sent come from
		// the stored fields, which validateInput already filled.
		AppUtils.setViewText(this, R.id.init_userid, "");
		AppUtils.setViewText(this, R.id.init_hardware_actnumber, "");
		HandlerRegistry.getInstance().getActivationHandler().activate(null, userId, hardwareActivationNumber);
		// The connecting dialog is shown only when appState.busy is false after activate returns;
		// its cancel button disconnects the hardware.
		if (!appState.busy) {
			ProgressDialogs.showConnectingDialog(R.string.activating, R.string.cancel, cancelDialogListener, true, 0);
		}
	}

	/**
	 * Copies the current text of both fields into the stored strings; it relies on the layout
	 * having been set, since it reads the views without a null check.
	 */
	private void readInputFields() {
		final EditText userIdEdit, hwActNumberEdit;
		userIdEdit = (EditText) findViewById(R.id.init_userid);
		hwActNumberEdit = (EditText) findViewById(R.id.init_hardware_actnumber);
		userId = userIdEdit.getText().toString();
		hardwareActivationNumber = hwActNumberEdit.getText().toString();
	}
	
	private View.OnClickListener activateClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			try{
				// A click while either button is disabled counts as a repeat and is only logged,
				// so one activation or disconnect runs per enabled state.
				if (!findViewById(R.id.btn_init_hardware_activate_ok).isEnabled() || !findViewById(R.id.btn_init_hardware_activate_cancel).isEnabled()) {
					Logger.logWithException(1, appState.logPrefix + "button activate hardware clicked again", null);
					return;
				}
				// disable button to prevent unwanted button clicks
				findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(false);
				findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(false);
				switch(view.getId()) {
				case R.id.btn_init_hardware_activate_ok:
					int error = validateInput();
					if(error == 0)						
						startActivation();
					break;
				case R.id.btn_init_hardware_activate_cancel:
					// clicked cancel
					navigator.disconnectHardware();
					break;
				}
			}catch(Exception e){
				Logger.logWithException(3, "button listener failed HW activation.", e);
			}
		}
	};

	/*
	 * DIALOG LISTENERS
	 */

	private DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {
			// Dismissing an error alert enables both buttons again and clears the stored entries,
			// so the next attempt starts from empty values.
			findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(true);
			findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(true);
			userId = "";
			hardwareActivationNumber = "";
		}
	};

	private DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			navigator.disconnectHardware();
		}
	};
}
