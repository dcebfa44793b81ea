/*
 * Collects the software PIN (ProductType.VIRTUALDEVICE) through a secure on-screen keyboard and
 * reports the user's choice to the pin authorization handler from HandlerRegistry. The OK button
 * sends the field text with DialogResult.OK and opens a verifying progress dialog whose cancel
 * button restarts the app through CancelDialogListener. The Cancel button and Back both send
 * DialogResult.CANCEL with an empty PIN. The first choice disables both buttons, and only
 * dismissing the empty-PIN alert re-enables them. onResume rebuilds the whole layout each time, so
 * pinText carries the typed text across pause, stop and configuration changes, and the instance
 * stays in appState.activityStack from onCreate to onDestroy.
 */
package com.selrira.midapp.astdemo.gui.transaction.pinauthorization;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.bridge.model.DialogResult;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

/**
 * Every report this screen makes to the pin authorization handler uses ProductType.VIRTUALDEVICE,
 * which separates it from HardwareEnterPinActivity even though both inflate the same layout.
 */
public class EnterPinActivity extends Activity {

    // instance of the state object
    private AppState                    appState       = AppState.INSTANCE;
    // instance of the dialog handler
    AppFlowController dialogManager  = AppFlowController.INSTANCE;
    /**
     * Read in onResume, where its certificatePolicy decides together with appState.savedStates
     * whether the read-only notification appears.
     */
    private ConfigHolder                config         = ConfigHolder.INSTANCE;
    // instance of input filter for pin
    private FormValidator               inputFilter;
    // instance of secure keyboard
    private SecureKeyboard              secureKeyboard;

    /**
     * Survives layout rebuilds: savePin copies the field into it, and onResume writes it back
     * after setContentView has replaced the views. It starts empty, so the first resume shows an
     * empty field.
     */
    private String pinText = "";

    // button listener to handle button clicks and user choices
    private View.OnClickListener        buttonListener = new View.OnClickListener() {
                                                           public void onClick(
                                                                    View v) {
                                                               // Exceptions from view lookups or handler calls are
                                                               // caught and logged at level 3 instead of leaving
                                                               // the click handler.
                                                               try {
                                                                   // button click can only be handled once we check if
                                                                   // ok,
                                                                   // cancel are enabled
                                                                   if (findViewById(R.id.btn_enter_pin_ok)
                                                                            .isEnabled()
                                                                             && findViewById(R.id.btn_enter_pin_cancel)
                                                                                      .isEnabled()) {
                                                                       // set both buttons as disabled to prevent
                                                                       // multiple
                                                                       // clicks on the buttons
                                                                       findViewById(R.id.btn_enter_pin_cancel)
                                                                                .setEnabled(false);
                                                                       // Disabling both buttons before the choice is
                                                                       // evaluated makes the enabled check above a one-shot
                                                                       // gate. A second tap or a keyboard action key does
                                                                       // nothing until cancelListener turns the buttons
                                                                       // back on.
                                                                       findViewById(R.id.btn_enter_pin_ok)
                                                                                .setEnabled(false);
                                                                       // Only the OK button's id leaves this false; every
                                                                       // other path counts as an abort and skips sending
                                                                       // the PIN.
                                                                       boolean userAbort = false;
                                                                       switch (v.getId()) {
                                                                           case R.id.btn_enter_pin_ok:
                                                                               // ok button
                                                                               // in softwarepin authorization dialog
                                                                               userAbort = false;
                                                                               break;
                                                                           case R.id.btn_enter_pin_cancel:
                                                                               // cancel button
                                                                               userAbort = true;
                                                                               // Cancel reports immediately with an empty PIN. With
                                                                               // no break, control continues into default, which
                                                                               // sets userAbort to true again, so the OK branch
                                                                               // below is skipped and no progress dialog opens.
                                                                               HandlerRegistry.getInstance().getPinAuthorizationHandler().doPinRequired(ProductType.VIRTUALDEVICE,
                                                                                    DialogResult.CANCEL,
                                                                                    "");
                                                                           // Reached for an unexpected view id as well as after
                                                                           // the cancel case; in both cases nothing is sent as
                                                                           // a PIN.
                                                                           default:
                                                                               userAbort = true;
                                                                       }
                                                                       if (userAbort == false) {
                                                                           // An empty field makes checkPinEntered show its
                                                                           // alert and return -1, so nothing is sent and both
                                                                           // buttons stay disabled until that alert is
                                                                           // dismissed. Otherwise the field text goes to the
                                                                           // handler, and the progress dialog's cancel goes to
                                                                           // CancelDialogListener, which restarts the app
                                                                           // rather than returning to this screen.
                                                                           if (checkPinEntered() == 0) {
                                                                               // pass the entered pin to the
                                                                               // pin authorization handler
                                                                               HandlerRegistry
                                                                                        .getInstance()
                                                                                        .getPinAuthorizationHandler()
                                                                                        .doPinRequired(ProductType.VIRTUALDEVICE,
                                                                                             DialogResult.OK,
                                                                                             AppUtils.getViewText(EnterPinActivity.this,
                                                                                                                  R.id.pin));
                                                                               // show a progress dialog while
                                                                               // the pin is verified
                                                                               ProgressDialogs
                                                                                        .showConnectingDialog(R.string.verifying_pin,
                                                                                                              R.string.cancel,
                                                                                                              new CancelDialogListener(EnterPinActivity.this),
                                                                                                              true, 0);
                                                                           }
                                                                       }
                                                                   } else {
                                                                       // Reached when either button is already disabled,
                                                                       // for example on a repeated tap after a choice was
                                                                       // made. The tap is only logged at level 1.
                                                                       Logger.logWithException(1,
                                                                                               appState.logPrefix
                                                                                                        + "button clicked again",
                                                                                               null);
                                                                   }
                                                               } catch (Exception e) {
                                                                   Logger.logWithException(3,
                                                                                           "button listener failed SW pin auth.",
                                                                                           e);
                                                               }
                                                           }
                                                       };

    // re-enables both buttons when the "pin not entered" alert is dismissed
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        // Used only by the alert from checkPinEntered. Turning both buttons back on lets the user
        // type a PIN and press OK again.
        public void onClick(DialogInterface dialog, int which) {
            findViewById(R.id.btn_enter_pin_cancel).setEnabled(true);
            findViewById(R.id.btn_enter_pin_ok).setEnabled(true);
        }
    };

    // shows an alert and returns -1 when no pin was entered, 0 otherwise
    private int checkPinEntered() {
        // A null or zero-length value counts as not entered. Any other text, including only
        // spaces, returns 0 and is sent unchanged.
        String pin = AppUtils.getViewText(this, R.id.pin);
        int result = 0;
        if (pin == null || pin.length() <= 0) {
            AlertDialogs.showAlert(R.string.err_pin_not_entered, 800, cancelListener, false);
            result = -1;
        }
        return result;
    }

    /**
     * Saves the typed PIN and then calls onResume directly, because onResume calls setContentView
     * and inflates fresh views whose field would otherwise come up without the text. The activity
     * object itself is kept for a change delivered here.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        savePin();
        onResume();
    }

    /**
     * Registers this instance in appState.activityStack, the shared list of open screens.
     * onDestroy removes it, so the two calls must stay paired or a finished screen would remain in
     * the list.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Pin Authorization", null);
        // add to the activity stack
        appState.activityStack.add(this);
        // The device_type resource string is compared with "SMARTPHONE" exactly; any other value
        // leaves the requested orientation unchanged.
        if (getResources().getString(R.string.device_type).equals(
            "SMARTPHONE")) {
            // smartphones always show this screen in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // remove from the activity stack
        appState.activityStack.remove(this);
    }

    /**
     * Back is handled in two steps. If the secure keyboard is visible, the press only hides it.
     * Otherwise the press disables both buttons and reports CANCEL with an empty PIN, the same
     * result as the Cancel button. Keys other than Back go to the superclass.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // hide the secure keyboard first if it is visible
            if (secureKeyboard.isShown()) {
                secureKeyboard.hide();
                return true;
            }
            // disable both buttons to prevent further clicks
            findViewById(R.id.btn_enter_pin_cancel).setEnabled(false);
            // Once the buttons are disabled, the click listener and the editor action listener
            // both do nothing, because each checks isEnabled first.
            findViewById(R.id.btn_enter_pin_ok).setEnabled(false);

            // back button press means user has aborted for some reason
            HandlerRegistry.getInstance().getPinAuthorizationHandler().doPinRequired(ProductType.VIRTUALDEVICE,
                                                                                    DialogResult.CANCEL, "");

            // event handled
            return true;
        } else {
            // Unchanged default handling for every key other than Back.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * onPause and onStop both snapshot the field into pinText, so text typed before the screen
     * went to the background reappears on the next onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePin();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Pin Authorization", null);
        // These shared flags and MainActivity.uiActive are reset on every resume, including the
        // direct call from onConfigurationChanged.
        appState.updateRequired = true;
        appState.busy = false;
        MainActivity.uiActive = false;
        try {
            // Inflating the layout replaces every view, so all listeners, the input filter and the
            // secure keyboard below are attached again each time.
            setContentView(R.layout.transaction_pin_authorization);
            AppUtils.setViewText(this, R.id.pin, pinText);
            // Both buttons share buttonListener, which tells them apart by view id.
            findViewById(R.id.btn_enter_pin_ok).setOnClickListener(buttonListener);
            findViewById(R.id.btn_enter_pin_cancel).setOnClickListener(buttonListener);
            EditText editText = (EditText) findViewById(R.id.pin);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // The keyboard's action key triggers a click on OK only while OK is enabled.
                // Returning false leaves the editor's own handling of the action in place.
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // check if ok button is enabled. if enabled then trigger
                    // click
                    if (findViewById(R.id.btn_enter_pin_ok).isEnabled()) {
                        findViewById(R.id.btn_enter_pin_ok).performClick();
                    }
                    return false;
                }
            });
            inputFilter = new FormValidator();
            inputFilter.addField(editText, ".*", 32, false);

            // The keyboard container starts hidden each time. It appears when the pin field gains
            // focus and is hidden again by Back.
            findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
            // A new SecureKeyboard is built on each resume because the views it is bound to were
            // just re-inflated.
            secureKeyboard = new SecureKeyboard(this,
                R.id.id_keyBoard,
                R.id.keyboardview);
            // set the keypadformat corresponding to the pin field, so that the
            // user is able to see number pad when he clicks on pin field
            secureKeyboard.registerEditText(
                R.id.pin, R.xml.keypadspecial);
            // Gaining focus opens the secure keyboard; losing focus does not close it.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        secureKeyboard.show(1);
                    }
                }
            });

            editText.setTypeface(Typeface.DEFAULT);

            // The format string and the target view are both looked up through
            // AppUtils.getTopActivity() rather than this activity. The message is built from
            // appState.startTime, whereas the hardware screen uses appState.endTime.
            String msg = String.format(AppUtils.getTopActivity().getResources()
                .getString(R.string.dlg_trn_progress_text), appState.startTime);
            AppUtils.setViewText(AppUtils.getTopActivity(),
                R.id.progress_text, msg);
            // check for both policy
            if ((config.certificatePolicy == CertificatePolicy.both)
                    && !appState.savedStates.isEmpty()) {
                // Shown only when certificatePolicy is both and appState.savedStates holds at
                // least one entry. With an empty list or any other policy, nothing appears.
                dialogManager.showReadOnlyNotification(this);
            }
        } catch (Exception e) {
            // Any failure while building the screen is logged at level 3, and the remaining setup
            // steps are skipped.
            Logger.logWithException(3, "on resume failed SW pin auth.", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        savePin();
    }

    /**
     * Copies the field's current text into pinText. It is called from onPause, onStop and
     * onConfigurationChanged so that onResume can restore the text after re-inflating the layout.
     */
    private void savePin() {
        EditText pin = (EditText) findViewById(R.id.pin);
        pinText = pin.getText().toString();
    }

}
