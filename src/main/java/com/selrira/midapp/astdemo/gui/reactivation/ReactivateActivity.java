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
 * Software variant of the unblock screen. It has a single activate button, validates the
 * activation number against config.activationRegexp, and sends the user name along with the PIN.
 */
public class ReactivateActivity extends Activity
{

    /**
     * Recreated on every onResume, so it is null until the first resume; onKeyDown relies on it
     * being set.
     */
    private SecureKeyboard keyboard = null;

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

    /**
     * Called on view creation.
     *
     * {@inheritDoc}
     */
    @Override
    protected final void onCreate(final Bundle savedInstance)
    {
        // The input copies start empty, and onResume writes them into the fields, so a new
        // instance always opens blank.
        super.onCreate(savedInstance);

        Logger.logWithException(2, "onCreate Reactivation", null);

        // initialize member variables
        this.pin = "";
        this.pinReenter = "";
        this.activationNumber = "";

        // Paired with the removal in onDestroy so the stack holds only live instances.
        appState.activityStack.add(this);

        // Only the SMARTPHONE device type is locked to portrait; other types rotate and go through
        // onConfigurationChanged.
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
     * secure keyboard if it is shown, otherwise it clears the inputs and
     * closes this view.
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
            // The secure keyboard takes the back key first; only once it is hidden does back leave
            // the screen.
            if (this.keyboard.isShown()) {
                // close the keyboard
                this.keyboard.hide();
                return true;
            }

            // The copies are blanked before finish, so nothing is written back into the fields if
            // the view is shown again.
            this.pin = "";
            this.pinReenter = "";
            this.activationNumber = "";
            finish();

            // Consumed so the default back handling does not run as well.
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
        Logger.logWithException(2, "onResume Reactivation", null);

        // setContentView replaces every view on each resume, so every listener, the validator and
        // the keyboard are rebuilt. A failure at any step is only logged, and the steps after it
        // are skipped.
        try {
            // build the view
            setContentView(R.layout.unblock_pin_software);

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
                    // The IME action on the last field submits the form, only while the button is
                    // enabled. Returning false lets the editor also apply its default action.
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
            // Limit of 32 per field. The activation number pattern is config.activationRegexp and the
            // PIN pattern is config.pinRegexp, both checked again in the click handler.
            this.inputValidator.addField(activationNumberEdit,
                    this.config.activationRegexp, 32, false);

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
                        ReactivateActivity.this.keyboard.setMode(1);
                    }
                }
            });
            pinReenterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ReactivateActivity.this.keyboard.setMode(1);
                    }
                }
            });
            activationNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ReactivateActivity.this.keyboard.setMode(1);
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
                    "on resume failed SW reactivation.", e);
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
            // Checks stop at the first failure, in this order: activation number present and
            // matching, PIN present and matching, re-entered PIN present and matching, both PINs
            // equal. Each failure shows its own alert, which resets through resetDialogListener.
            try {
                // ignore clicks while the button is disabled
                if (!((ReactivateActivity.this.findViewById(R.id.btn_reactivate_activate)).isEnabled())) {
                    Logger.logWithException(1,
                            ReactivateActivity.this.appState.logPrefix
                                    + "button activation clicked again", null);
                    return;
                }

                // disable button to prevent multiple clicks
                (ReactivateActivity.this.findViewById(R.id.btn_reactivate_activate)).setEnabled(false);

                // initially the inputs are valid
                boolean validActivationInputs = true;

                // get activation number, PIN and re-entered PIN entered by the user
                activationNumber = AppUtils.getViewText(ReactivateActivity.this,
                        R.id.reactivate_actnumber);
                pin = AppUtils.getViewText(ReactivateActivity.this,
                        R.id.reactivate_pin);
                pinReenter = AppUtils.getViewText(ReactivateActivity.this,
                        R.id.reactivate_pin_reenter);

                // check if the activation number has been entered
                if (activationNumber == null || activationNumber.length() <= 0) {
                    // inputs are not valid
                    validActivationInputs = false;

                    // show error message to the user
                    AlertDialogs.showAlert(R.string.err_activation_number_not_entered,
                            700, resetDialogListener, false);

                    // clear PIN entry fields
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
                }
                else if (!AppFlowController.matches(activationNumber, config.activationRegexp)) {
                    // inputs are not valid
                    validActivationInputs = false;

                    // Show error,clear out both fields.
                    int errorMsgNumber = R.string.err_activation_regex;

                    // The activation number is kept; only the PIN fields are emptied.
                    FieldClearer.clearFields(R.id.reactivate_pin, "",
                            R.id.reactivate_pin_reenter, "");

                    AlertDialogs.showAlert(
                            errorMsgNumber, 111,
                            resetDialogListener, false);
                }

                // check if the PIN has been entered
                else if (pin == null || pin.length() <= 0) {
                    // inputs are not valid
                    validActivationInputs = false;

                    // clear the re-entered PIN
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");

                    // show error message to the user
                    AlertDialogs.showAlert(R.string.err_pin_not_entered,
                            701, resetDialogListener, false);
                }
					 else if (!pin.matches(config.pinRegexp)) {
						 validActivationInputs = false;

						 // Show error,clear out both fields.
						 int errorMsgNumber = R.string.err_pin_regexp;

						 FieldClearer.clearFields(R.id.reactivate_pin, "",
								 R.id.reactivate_pin_reenter, "");

						 AlertDialogs.showAlert(
								 errorMsgNumber, 703,
								 resetDialogListener, false);
					 }
                else if (pinReenter == null || pinReenter.length() <= 0) {
                    validActivationInputs = false;

                    // clear the entered PIN
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");

                    // show error message to the user
                    AlertDialogs.showAlert(R.string.err_pin_not_reentered,
                            702, resetDialogListener, false);
                }
					else if (!pinReenter.matches(config.pinRegexp)) {
						 validActivationInputs = false;

						 // Show error,clear out both fields.
						 int errorMsgNumber = R.string.err_pin_regexp;

						 FieldClearer.clearFields(R.id.reactivate_pin, "",
								 R.id.reactivate_pin_reenter, "");

						 AlertDialogs.showAlert(
								 errorMsgNumber, 704,
								 resetDialogListener, false);
					 }
                // validate the PIN
                else if (!pin.equals(pinReenter)) {
                    // inputs are not valid
                    validActivationInputs = false;

                    // Show error,clear out both fields.
                    FieldClearer.clearFields(R.id.reactivate_pin, "",
                            R.id.reactivate_pin_reenter, "");
                    AlertDialogs.showAlert(R.string.err_pins_do_not_match,
                            705, resetDialogListener, false);
                }

                // Reached only when every check passed. On a failure, the button stays disabled
                // until the alert is dismissed.
                if (validActivationInputs) {
                    try {
                        // start software reactivation
                        HandlerRegistry.getInstance().getReactivationHandler()
                                .reActivate(pin, appState.userName, activationNumber);

                        // show progress dialog
                        ProgressDialogs.showConnectingDialog(
                                R.string.pin_unblock_progress, R.string.cancel,
                                cancelDialogListener, true, 0);

                        // clear PINs from memory
                        pin = "";
                        // Only the PIN copies are blanked; the activation number copy and the text
                        // views keep their values.
                        pinReenter = "";
                    } catch (Throwable t) {
                        // A failure from reactivate or from showing the dialog is only logged.
                        Logger.logWithException(3,
                                "SW reactivation failed.", t);
                    }
                }
            } catch (Exception e) {
                Logger.logWithException(3,
                        "button listener failed SW reactivation.", e);
            }
        }
    };

    /** Re-enables the activate button and clears the PIN fields when an error dialog is dismissed. */
    private DialogInterface.OnClickListener resetDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clears the busy flag, re-enables the button and empties only the PIN fields, leaving
            // the activation number for another try.
            ReactivateActivity.this.appState.busy = false;
            (ReactivateActivity.this.findViewById(R.id.btn_reactivate_activate)).setEnabled(true);
            AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
            AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
        }
    };

    /** Restarts the app when the progress dialog is cancelled. */
    private DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Unlike the hardware screen, cancelling here restarts the app instead of
            // disconnecting.
            ReactivateActivity.this.navigator.restartApp();
        }
    };

}
