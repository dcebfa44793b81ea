package com.selrira.midapp.astdemo.gui.reactivation;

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
import app.shared.ui.fields.FieldClearer;

/**
 * Screen for unblocking the PIN with an activation number. It registers in appState.activityStack
 * from onCreate until onDestroy, and keeps typed input in member copies so it survives pauses and
 * rotation.
 */
public class HardwareReactivateActivity extends Activity
{
	/**
	 * A new instance is created on every onResume, so this stays null until the first resume;
	 * onKeyDown relies on it being set.
	 */
	private SecureKeyboard keyboard = null;

    //Input Text Field Validations
    private FormValidator inputValidator = null;

	/** Shared application state. */
	private AppState appState = AppState.INSTANCE;

	/** Utility class for navigation through sub-views. */
	private AppFlowController navigator = AppFlowController.INSTANCE;

	/** Configuration metadata. */
	private ConfigHolder config = ConfigHolder.INSTANCE;

	/** Stores the entered activation number. */
	private String activationNumber = "";

	/** Stores the entered PIN. */
	private String pin = "";

	/** Stores the re-entered PIN. */
	private String pinReenter = "";

	/** Whether this view was opened with the CALLED_BY_USER extra set. */
	private boolean calledByUser = false;
	
	/**
	 * Called on view creation.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected final void onCreate(final Bundle savedInstance)
	{
		// The input copies start empty and onResume writes them into the fields, so a fresh
		// instance always opens blank.
		super.onCreate(savedInstance);

		Logger.logWithException(2, "onCreate Hardware Reactivation", null);

		// initialize member variables
		this.pin = "";
		this.pinReenter = "";
		this.activationNumber = "";

        // A missing extra reads as false, and then both back and cancel disconnect from the
        // hardware instead of only finishing.
        this.calledByUser = getIntent().getBooleanExtra("CALLED_BY_USER", false);
        
		// Paired with the removal in onDestroy so the stack holds only live instances.
		appState.activityStack.add(this);

		// Only the SMARTPHONE device type is locked to portrait; other types can rotate and go
		// through onConfigurationChanged.
		if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			// force portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}
		
	}

	/**
	 * Removes this activity from the activity stack on destroying it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		appState.activityStack.remove(this);
	}
	
	/**
	 * Called when user presses keys on the device. The back key hides the
	 * secure keyboard if it is shown, otherwise it leaves this view.
	 *
	 * @param keyCode
	 *            A number specifying the physical key that was pressed.
	 * @param evt
	 *            A KeyEvent containing additional details about the key event
	 * @return {@code true} if the event is consumed by this method
	 */
	@Override
	public final boolean onKeyDown(final int keyCode,
			final android.view.KeyEvent evt)
	{
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
				// The secure keyboard takes the back key first; only once it is hidden does back
				// leave the screen.
				if (this.keyboard.isShown()) {
					// close the keyboard
					this.keyboard.hide();
					return true;
				}
				
				// disable all buttons to prevent repeated navigation
				(this.findViewById(R.id.btn_reactivate_activate)).setEnabled(false);
				(this.findViewById(R.id.btn_hardware_cancel)).setEnabled(false);
				
                // Both buttons stay disabled from here on; resetFields is what enables them again.
                if(this.calledByUser)
                {
                    this.finish();
                }
                else
                {
                    // disconnect from hardware
                    this.navigator.disconnectHardware();
                }
                
				// Consumed in both branches so the default back handling does not run as well.
				return true;
		}

		return super.onKeyDown(keyCode, evt);
	}

	/**
	 * Called when focus is taken away from view. Store user input to
	 * instance variables.
	 *
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// onResume rebuilds the layout, so field text must be copied out here to be restored
		// there.
		saveFields();
	}

	/** Called when focus has been returned to this view. */
	@Override
	public final void onResume()
	{
		super.onResume();
		Logger.logWithException(2, "onResume Hardware Reactivation", null);

		// setContentView replaces every view on each resume, so the listeners, validator and
		// keyboard below are rebuilt every time. A failure at any step is only logged, and the
		// steps after it are not run.
		try {
			// build the view
			setContentView(R.layout.unblock_pin_hardware);
			// cancel button depending on the configured policy
			if (this.config.certificatePolicy == CertificatePolicy.both)
			{
				// Only under the "both" policy is updateRequired set and the cancel button given a
				// listener; otherwise it keeps its layout visibility and does nothing here.
				this.appState.updateRequired = true;

				this.findViewById(R.id.btn_hardware_cancel).setVisibility(
						View.VISIBLE);
				this.findViewById(R.id.btn_hardware_cancel).setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{
                                // Unlike the back key, this path does not disable the buttons
                                // first.
                                if (calledByUser) {
                                    finish();
                                } else {

                                    // disconnect from hardware
                                    navigator.disconnectHardware();
                                }
							}
						});

				// show notification if saved states exist
				if (!this.appState.savedStates.isEmpty()) {
					this.navigator.showNotification(this);
				}
			}

			// fill in previously entered values again
			AppUtils.setViewText(this, R.id.reactivate_actnumber,
					this.activationNumber);
			// Must come after setContentView, because the new views start empty.
			AppUtils.setViewText(this, R.id.reactivate_pin, this.pin);
			AppUtils.setViewText(this, R.id.reactivate_pin_reenter, this.pinReenter);

			final EditText pinEdit = (EditText)findViewById(R.id.reactivate_pin);
			final EditText pinReenterEdit = (EditText)findViewById(R.id.reactivate_pin_reenter);
			final EditText activationNumberEdit = (EditText)findViewById(R.id.reactivate_actnumber);

			pinReenterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {		     
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	  // The editor action on the last field submits the form, but only while the
			    	  // button is enabled, so a request in progress is not sent twice. Returning
			    	  // false lets the editor also apply its default action.
			    	  if (findViewById(R.id.btn_reactivate_activate).isEnabled()) {
							findViewById(R.id.btn_reactivate_activate).performClick();
					  }
					return false;
				}
		     });
			
			//
			// Add validations to the form.
			//
			this.inputValidator = new FormValidator();
			// Each field gets a pattern and a limit of 32. Both PIN fields share
			// config.pinRegexp, the same pattern the click handler checks.
			this.inputValidator.addField(activationNumberEdit, 
					this.config.pukRegexp, 32, false);

			this.inputValidator.addField(pinEdit, 
					this.config.pinRegexp, 32, false);

			this.inputValidator.addField(pinReenterEdit, 
					this.config.pinRegexp, 32, false);
			

			this.keyboard = new SecureKeyboard(this, R.id.id_keyBoard,
					R.id.keyboardview);
			
			this.keyboard.registerEditText(R.id.reactivate_actnumber,
					R.xml.keypadspecial);
			this.keyboard.registerEditText(R.id.reactivate_pin,
					R.xml.keypadspecial);
			this.keyboard.registerEditText(R.id.reactivate_pin_reenter,
					R.xml.keypadspecial);
			
			// All three fields switch the keyboard to mode 1 when focused.
			pinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						HardwareReactivateActivity.this.keyboard.setMode(1);
					}
				}
			});
			pinReenterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						HardwareReactivateActivity.this.keyboard.setMode(1);
					}
				}
			});
			activationNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        HardwareReactivateActivity.this.keyboard.setMode(1);
                    }
                }
            });


            activationNumberEdit.setTypeface(Typeface.DEFAULT);
			pinEdit.setTypeface(Typeface.DEFAULT);
			pinReenterEdit.setTypeface(Typeface.DEFAULT);

			// set initial visibility for custom keyboard
			findViewById(R.id.id_keyBoard).setVisibility(View.GONE);

			//
			// Define event listeners for buttons.
			//
			(this.findViewById(R.id.btn_reactivate_activate)).setOnClickListener(this.activateClickListener);
		} catch (Exception e) {
			Logger.logWithException(3,
					"on resume failed HW reactivation.", e);
		}
	}

	/** Called when the activity is stopped. */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Repeats the save from onPause; the result is the same text.
		saveFields();
	}

	/**
	 * Read the field values and store them into instance variables.
	 */
	private void saveFields() {
		// Relies on the views built in onResume.
		EditText pinEdit = (EditText)findViewById(R.id.reactivate_pin);
		EditText pinReenterEdit = (EditText)findViewById(R.id.reactivate_pin_reenter);
		EditText activationNumberEdit = (EditText)findViewById(R.id.reactivate_actnumber);

		this.activationNumber = activationNumberEdit.getText().toString();
		this.pin = pinEdit.getText().toString();
		this.pinReenter = pinReenterEdit.getText().toString();
	}

	/**
	 * This overridden method handles changing event from portrait to
	 * landscape and vice versa.
	 *
	 * @param newConfig
	 *            new Configuration
	 */
	@Override
	public final void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The save must come before onResume, whose setContentView discards the current views and
		// their text.
		saveFields();
		onResume();
	}
	
	/**
	 * Listens for clicks on the "Activate" button.
	 */
	private View.OnClickListener activateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Checks run in a fixed order and stop at the first failure: activation number
			// present, PIN present, PIN matches, re-entered PIN present, re-entered PIN matches,
			// both PINs equal. Each failure shows its own alert, and its dismissal goes through
			// resetDialogListener.
			try {				
				// ignore clicks while the button is disabled
				if (!((HardwareReactivateActivity.this.findViewById(R.id.btn_reactivate_activate)).isEnabled())) {
					Logger.logWithException(1,
							HardwareReactivateActivity.this.appState.logPrefix
									+ "button activation clicked again", null);
					return;
				}
				
				// disable button to prevent multiple clicks
				(HardwareReactivateActivity.this.findViewById(R.id.btn_reactivate_activate)).setEnabled(false); 
				(HardwareReactivateActivity.this.findViewById(R.id.btn_hardware_cancel)).setEnabled(false);
				
				// initially the inputs are valid
				boolean validActivationInputs = true;

				// get activation number, PIN and re-entered PIN entered by the user
				activationNumber = AppUtils.getViewText(HardwareReactivateActivity.this,
						R.id.reactivate_actnumber);
				pin = AppUtils.getViewText(HardwareReactivateActivity.this,
						R.id.reactivate_pin);
				pinReenter = AppUtils.getViewText(HardwareReactivateActivity.this,
						R.id.reactivate_pin_reenter);

				// check if the activation number has been entered
				if (activationNumber == null || activationNumber.length() <= 0) {
					// inputs are not valid
					validActivationInputs = false;

					// show error message to the user
					AlertDialogs.showAlert(R.string.err_puk_not_entered,
							706, resetDialogListener, false);
					
					// clear PIN entry fields
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
				}
				
				// check if the PIN has been entered
				else if (pin == null || pin.length() <= 0) {
					// inputs are not valid
					validActivationInputs = false;

					// Dismissing the alert clears all three fields in resetDialogListener anyway.
					FieldClearer.clearFields(R.id.reactivate_pin_reenter, "",
							R.id.reactivate_actnumber, "");

					AlertDialogs.showAlert(
							R.string.err_pin_not_entered, 707,
							resetDialogListener, false);
				} else if (!AppFlowController.matches(pin, config.pinRegexp)) {
					// inputs are not valid
					validActivationInputs = false;

					// Show error, clear out all fields.
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_actnumber, "");
					AlertDialogs.showAlert(
							R.string.err_pin_regexp, 709,
							resetDialogListener, false);
				} else if (pinReenter == null || pinReenter.length() <= 0) {
					validActivationInputs = false;

					FieldClearer.clearFields(R.id.reactivate_pin, "",
							R.id.reactivate_actnumber, "");

					AlertDialogs.showAlert(
							R.string.err_pin_not_reentered, 708, resetDialogListener, false);
				} else if (!pinReenter.matches(config.pinRegexp)) {
					validActivationInputs = false;
					
					// Show error, clear out all fields.
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_actnumber, "");
					AlertDialogs.showAlert(
							R.string.err_pin_regexp, 710, resetDialogListener, false);
				}

				// validate the PIN
				else if (!pin.equals(pinReenter)) {
					// inputs are not valid
					validActivationInputs = false;
					
					// Show error, clear out all fields.
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
					AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_actnumber, "");
					AlertDialogs.showAlert(R.string.err_pins_do_not_match,
							711, resetDialogListener, false);
				}

				// Reached only when every check passed. On a failure, both buttons stay disabled
				// until the alert is dismissed.
				if (validActivationInputs) {
					try {
						// unblock the PIN with the activation number
						HandlerRegistry.getInstance().getPinUnblockHandler().doPinUnblock(activationNumber, pin);

						// show progress dialog
						ProgressDialogs.showConnectingDialog(
								R.string.pin_unblock_progress, R.string.cancel,
								cancelDialogListener, true, 0);

						// clear activation number and PINs from memory
						activationNumber = "";
						// Only the member copies are blanked here; the text views are not touched.
						pin = "";
						pinReenter = "";
					} catch (Throwable t) {
						// A failure from unblock or from showing the dialog is only logged.
						Logger.logWithException(3,
								"HW reactivation failed.", t);
					}
				}
			} catch (Exception e) {
				Logger.logWithException(3,
						"button listener failed HW reactivation.", e);
			}
		}
	};

	/** Re-enables the buttons and clears the input fields when an error dialog is dismissed. */
	private DialogInterface.OnClickListener resetDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clears the busy flag, re-enables both buttons and empties all three fields,
			// including the activation number.
			HardwareReactivateActivity.this.appState.busy = false;
			(HardwareReactivateActivity.this.findViewById(R.id.btn_reactivate_activate)).setEnabled(true);
			(HardwareReactivateActivity.this.findViewById(R.id.btn_hardware_cancel)).setEnabled(true);
			AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_actnumber, "");
			AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
			AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
		}
	};

	/** Disconnects from the hardware when the progress dialog is cancelled. */
	private DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancelling the progress dialog disconnects, the same as back or cancel when not
			// calledByUser.
			HardwareReactivateActivity.this.navigator.disconnectHardware();
		}
	};

    /**
     * Clear activation number and PIN fields.
     */
    public void resetFields() {
        // Also enables the buttons again after back or a submit has disabled them.
        AppUtils.setViewText(this, R.id.reactivate_actnumber, "");
        AppUtils.setViewText(this, R.id.reactivate_pin, "");
        AppUtils.setViewText(this, R.id.reactivate_pin_reenter, "");
        (this.findViewById(R.id.btn_reactivate_activate)).setEnabled(true);
        (this.findViewById(R.id.btn_hardware_cancel)).setEnabled(true);
    }
}
