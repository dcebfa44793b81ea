/*
 * Collects a new PIN twice on a screen that uses an on-screen secure keyboard, checks the entries,
 * and passes the PIN to the transport PIN handler with a null PUK, then shows a progress dialog
 * whose cancel disconnects the hardware. onResume rebuilds the whole layout each time and refills
 * both edit fields from the pin and pinReentered strings. onPause, onStop and
 * onConfigurationChanged copy those strings from the views first, and onConfigurationChanged calls
 * onResume itself to redraw. The submit button is disabled on each accepted press, and
 * resetDialogListener, given to every error alert, turns it back on. The activity adds itself to
 * appState.activityStack in onCreate and removes itself in onDestroy.
 */
package com.selrira.midapp.astdemo.gui.transportpin;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

/**
 * GUI activity for setting the transport PIN of the hardware token.
 */
public class HardwareTransportPinActivity extends Activity {

	// handle keyboard class
	private SecureKeyboard keyboard;
	/**
	 * Recreated on every onResume and bound to both PIN fields with the pattern ".*".
	 */
	private FormValidator  inputFilter;
	// application state class
	private AppState appState   = AppState.INSTANCE;
	// navigation class
	private AppFlowController navigator  = AppFlowController.INSTANCE;
    private ConfigHolder appConfig = ConfigHolder.INSTANCE;
	// fields for entered data
	private String pin              = "";
	/**
	 * Copies of the field text that survive layout rebuilds; they start empty, so the first
	 * onResume shows empty fields.
	 */
	private String pinReentered     = "";
	/**
	 * Validates the entered PINs and starts setting the PIN
	 */
	private View.OnClickListener pinButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View pButton) {
            try {
                // Guards against a double tap. The button is disabled below before any check runs,
                // so a second press while it is disabled is only logged and ignored.
                if (!findViewById(R.id.btn_transport_pin).isEnabled()) {
                    Logger.logWithException(1, appState.logPrefix + "button activation clicked again", null);
                    return;
                }
                findViewById(R.id.btn_transport_pin).setEnabled(false);
                // get the pin fields just now
                pin = AppUtils.getViewText(HardwareTransportPinActivity.this, R.id.init_pin);
                pinReentered = AppUtils.getViewText(HardwareTransportPinActivity.this, R.id.init_pin_reenter);
				
				// The checks run in order and the first failure wins, each with its own alert
				// code. For example, an empty PIN gives 200. A valid PIN with an empty repeat
				// gives 201. Two valid but different PINs give 204.
				if (pin == null || pin.length() == 0) {
					// show error on pin
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin_reenter, "");
					// Only the repeat field is cleared here; the empty PIN field stays as it is.
					AlertDialogs.showAlert(R.string.err_pin_not_entered, 200, resetDialogListener, false);
				} else if (!AppFlowController.matches(pin, appConfig.pinRegexp)) {
                    // The PIN must match the pattern held in appConfig.pinRegexp.
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin_reenter, "");
                    // A PIN that fails appConfig.pinRegexp clears both fields before alert 202.
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin, "");					AlertDialogs.showAlert(R.string.err_pin_regexp, 202, resetDialogListener, false);
                } else if (pinReentered == null || pinReentered.length() == 0) {
                    // show error on reenter pin
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin, "");
                    // An empty repeat clears the first PIN field, so the user has to type both
                    // again.
                    AlertDialogs.showAlert(R.string.err_pin_not_reentered, 201, resetDialogListener, false);
                } else if (!pinReentered.matches(appConfig.pinRegexp)) {
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin_reenter, "");
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin, "");					AlertDialogs.showAlert(R.string.err_pin_regexp, 203, resetDialogListener, false);
                } else if (!pin.equals(pinReentered)) {
                    // show error on pin
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin_reenter, "");
                    AppUtils.setViewText(HardwareTransportPinActivity.this, R.id.init_pin, "");
                    // Both fields are cleared so the user re-enters both values after a mismatch.
                    AlertDialogs.showAlert(R.string.err_pins_do_not_match, 204, resetDialogListener, false);
				} else {
					// hand the pin over to the transport pin handler
					HandlerRegistry.getInstance().getTransportPinHandler().doTransportPin(null, pin);
					// This dialog gets cancelDialogListener instead of resetDialogListener, so the
					// button stays disabled while the handler works.
					ProgressDialogs.showConnectingDialog(R.string.set_pin,R.string.cancel,
							cancelDialogListener, false,
							0);
				}
            } catch (Exception e) {
                // The exception is logged at level 3 and swallowed. If it is thrown after the
                // button was disabled, the button stays disabled.
                Logger.logWithException(3, "button listener failed transport pin.", e);
            }
		}
	};
	/**
	 * Clears entered data and reenables button
	 */
	private DialogInterface.OnClickListener resetDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface pInterface, int pValue) {
			// Clears the stored copies so a later onResume does not refill old text, then lets the
			// user submit again.
			pin = "";
			pinReentered = "";
			findViewById(R.id.btn_transport_pin).setEnabled(true);
		}
	};

	/**
	 * Handles dialog response.
	 */
	private DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface pInterface, int pValue) {
			// Cancelling the progress dialog hands control to the navigator to disconnect the
			// hardware token.
			navigator.disconnectHardware();
		}
	};
	/**
	 * Get the values from the edit fields
	 */
	private void readPinFields(){
		// The casts assume the transport_pin layout set in onResume is in place and that both IDs
		// are EditText views.
		EditText epin = (EditText)HardwareTransportPinActivity.this.findViewById(R.id.init_pin);
		EditText epinRe = (EditText)HardwareTransportPinActivity.this.findViewById(R.id.init_pin_reenter);
		pin = epin.getText().toString();
		pinReentered = epinRe.getText().toString();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public final void onConfigurationChanged(final Configuration pNewConfig) {
		// The activity handles the change itself. It saves the text, then calls onResume to
		// inflate the layout again and put the text back.
		super.onConfigurationChanged(pNewConfig);
		// retain the content of the edit fields
		readPinFields();
		// rebuild the layout
		onResume();
	}
	@Override
	protected final void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		Logger.logWithException(2, "onCreate Transport Pin", null);
		// Paired with the remove in onDestroy, so the shared stack lists this activity only while
		// it is alive.
		appState.activityStack.add(this);
		String resourcetype = getResources().getString(R.string.device_type);
		// The screen is locked to portrait only when the device_type resource is exactly
		// "SMARTPHONE". Any other value keeps the default orientation.
		if (resourcetype.equals("SMARTPHONE"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		appState.activityStack.remove(this);
	}
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent pEvent) {
		// The back key first closes the secure keyboard if it is shown; otherwise it disconnects
		// the hardware. Both paths consume the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyboard.isShown()) {
				keyboard.hide();
			} else {
				// handle back key 
				navigator.disconnectHardware();
			}
			return true;
		}
		return super.onKeyDown(keyCode, pEvent);
	}
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the field text before the activity leaves the foreground, so onResume can restore
        // it.
        readPinFields();
    }
	@Override
	public final void onResume() {
		super.onResume();

		Logger.logWithException(2, "onResume Transport Pin", null);
		try {
			// Inflating the layout again replaces every view, which is why the listeners,
			// validator and keyboard below are recreated on every resume.
			setContentView(R.layout.transport_pin);

            // With CertificatePolicy.both, entering this screen marks an update as required in the
            // shared app state.
            if(appConfig.certificatePolicy == CertificatePolicy.both) {
                appState.updateRequired = true;
			}
            findViewById(R.id.air_logo).setVisibility(View.VISIBLE);

            if (appConfig.certificatePolicy == CertificatePolicy.both) {
                findViewById(R.id.air_logo).setVisibility(View.VISIBLE);
                // The extra cancel button is shown and wired only under the both policy, and it
                // disconnects the hardware like the back key.
                findViewById(R.id.btn_hardware_cancel).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_hardware_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pButton) {
                        navigator.disconnectHardware();
                    }
                });
                // A notification is shown only when appState.savedStates holds entries.
                if (!appState.savedStates.isEmpty()) {
                    navigator.showNotification(this);
                }
            }

			// fill views
			// text will not be restored automatically, recover from internal fields
			AppUtils.setViewText(this, R.id.init_pin, pin);
			// Restores both fields from the stored strings, because the newly inflated views start
			// empty.
			AppUtils.setViewText(this, R.id.init_pin_reenter, pinReentered);
			// get edit views
			EditText epin = (EditText)findViewById(R.id.init_pin);
			EditText epinRe = (EditText)findViewById(R.id.init_pin_reenter);
            // The editor action on the repeat field submits through the button, and only while the
            // button is enabled. Returning false leaves the default editor handling in place.
            epinRe.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView pTextView, int pId, KeyEvent pEvent) {
                    if (findViewById(R.id.btn_transport_pin).isEnabled()) {
                        findViewById(R.id.btn_transport_pin).performClick();
                    }
                    return false;
                }
            });
            inputFilter = new FormValidator();
            inputFilter.addField(epin, ".*", 32, false);
            inputFilter.addField(epinRe, ".*", 32, false);

			// create and prepare keyboard handling
			findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
			// add on screen keyboard programmatically
			keyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
            // Both PIN fields use the keypadspecial key layout of the secure keyboard.
            keyboard.registerEditText(R.id.init_pin, R.xml.keypadspecial);
            keyboard.registerEditText(R.id.init_pin_reenter, R.xml.keypadspecial);
            // The keyboard container was set to GONE above and opens only when a field gains
            // focus.
            epin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View pView, boolean pHasFocus) {
                    if (pHasFocus) {
                        keyboard.show(1);
                    }
                }
            });
            epinRe.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View pView, boolean pHasFocus) {
                    if (pHasFocus) {
                        keyboard.show(1);
                    }
                }
            });
			// use the default typeface for the pin fields
			epin.setTypeface(Typeface.DEFAULT);
			epinRe.setTypeface(Typeface.DEFAULT);

			// set button listener
            findViewById(R.id.btn_transport_pin).setOnClickListener(pinButtonListener);
		} catch (Exception e) {
            // A failure while building the screen is logged and swallowed, which can leave the
            // layout partly wired.
            Logger.logWithException(3, "on resume failed transport pin.", e);        }
	}
    @Override
    protected void onStop() {
        super.onStop();
        // Saves the field text again, in case it changed between pause and stop.
        readPinFields();
    }
}
