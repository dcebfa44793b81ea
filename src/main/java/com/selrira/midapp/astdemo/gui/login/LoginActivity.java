/*
 * Drives the login screen: every resume rebuilds the layout and wires the PIN field to the secure
 * keyboard and a FormValidator. In the family scenario it also adds a user spinner backed by
 * appState.userList. The login button sends the PIN and user name to the login handler from
 * HandlerRegistry and shows a connecting dialog. Shared state lives in the AppState, ConfigHolder
 * and AppFlowController singletons. The PIN text is saved into the pin field on pause, stop and
 * configuration change, and put back on the next resume. The options menu opens other screens or
 * starts deactivation, and a STATE value left in the preferences is turned into a one-time alert.
 */
package com.selrira.midapp.astdemo.gui.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.initialization.InitializationHandler;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.MaintenanceActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.reactivation.ReactivateActivity;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.state.ThemePalettes.ResumeEvent;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

import java.util.List;

/**
 * Activity shown to the user with all available login options.
 */
public class LoginActivity extends Activity {

    /**
     * The central application state.
     */
    private AppState appState = AppState.INSTANCE;

    /**
     * Used for every screen change, SDK or app restart, app close and logout started from this
     * screen.
     */
    private AppFlowController navigator = AppFlowController.INSTANCE;

    /**
     * The secure keyboard UI.
     */
    private SecureKeyboard keyboard;

    /**
     * The filter for the password EditText.
     */
    private FormValidator pinFilter;

    /** This activity, used as context for navigation. */
    private Activity activity;

    /**
     * The application configuration.
     */
    private ConfigHolder config = ConfigHolder.INSTANCE;

    /**
     * The list of users that can be chosen for login.
     */
    private Spinner userSpinner = null;

    /**
     * Last PIN text. readPin writes it on pause, stop and configuration change, and onResume
     * writes it back into the rebuilt field. It is cleared on user switch, menu selection and
     * cancel; the empty default makes the first resume show an empty field.
     */
    private String pin = "";

    /**
     * Attached to btn_login in onResume and also fired by the keyboard's editor action. Both
     * buttons are disabled before anything else, so their enabled state works as a one-shot lock
     * against double submission until something re-enables them.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            try {
                if (findViewById(R.id.btn_login).isEnabled()) {
                    findViewById(R.id.btn_login).setEnabled(false);
                    findViewById(R.id.btn_hardware_cancel).setEnabled(false);

                    // Zero means go on to login; -1 marks a missing PIN and skips the login call.
                    int errorCode = 0;

                    pin = AppUtils.getViewText(LoginActivity.this, R.id.pin);
                    // A null or empty PIN shows an alert whose listener re-enables both buttons,
                    // since they were just disabled above.
                    if (pin == null || pin.length() <= 0) {
                        AlertDialogs.showAlert(R.string.err_pin_not_entered, 500, enableButtonsListener, false);
                        errorCode = -1;
                    }

                    if (errorCode == 0) {
                        if (config.supportFamilyScenario) {
                            // In the family scenario the spinner shows appState.userList, so
                            // the user name is read again from the current selection right before
                            // login.
                            if (userSpinner != null) {
                                appState.userName =
                                        appState.userList.get(userSpinner.getSelectedItemPosition());
                            }
                        }
                        // The PIN goes out as a char array together with the current user name.
                        // The connecting dialog follows, its cancel button wired to
                        // cancelListener, and then the field is emptied so the PIN does not stay
                        // on screen.
                        HandlerRegistry.getInstance().getLoginHandler().doLogin(pin.toCharArray(), appState.userName);
                        ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, cancelListener, true, 0);
                        ((EditText) findViewById(R.id.pin)).setText("");
                    }
                } else {
                    // Reached when the button was already disabled by an earlier click or an
                    // unfinished initialization; only a log entry is written.
                    Logger.logWithException(1, appState.logPrefix + "button activation clicked again", null);
                }

            } catch (final Exception e) {
                Logger.logWithException(3, "button listener failed SW login.", e);
            }
        }
    };

    /**
     * Given to the empty-PIN alert; on any button it undoes the disabling done by
     * loginClickListener.
     */
    private DialogInterface.OnClickListener enableButtonsListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            findViewById(R.id.btn_login).setEnabled(true);
            findViewById(R.id.btn_hardware_cancel).setEnabled(true);
        }
    };

    /**
     * Cancel button of the connecting dialog. It clears the PIN in the top activity's field, which
     * may not be this instance, and restarts the SDK through the navigator.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            pin = "";
            ((EditText) AppUtils.getTopActivity().findViewById(R.id.pin)).setText("");
            navigator.restartSdk();
        }
    };

    /**
     * Used for the saved-state alert, where dismissing needs no further step.
     */
    private DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            //does nothing intentionally
        }
    };

    /** Prepares the visibility of the options menu items. */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // defaultViewEntries is filled only while it is empty, so the scan runs once for the
        // lifetime of the app state. It records each item with order 1 whose title matches one of
        // five menu strings and whose config flag is on.
        try {
            // only add the enabled options the first time:
            if (appState.defaultViewEntries.size() == 0) {
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getOrder() == 1) {
                        // Example: an item titled with the menu_otp string is added only when
                        // config.useOTP is true; a matching title with its flag off is skipped.
                        if (((menu.getItem(i).toString().equals(getString(R.string.menu_web_view)) && config.useWebView)
                                || (menu.getItem(i).toString().equals(getString(R.string.menu_message_sign)) && config.useMessageSign)
                                || (menu.getItem(i).toString().equals(getString(R.string.menu_qr_login)) && config.useQRCode)
                                || (menu.getItem(i).toString().equals(getString(R.string.menu_message_list)) && config.useInbox)
                                || (menu.getItem(i).toString().equals(getString(R.string.menu_otp)) && config.useOTP))) {
                            appState.defaultViewEntries.add(menu.getItem(i).toString());
                        }
                    }
                }
            }
            // The user-deletion items are touched only in the family scenario, while logged out,
            // and with a certificate policy other than hardware.
            if (config.supportFamilyScenario
                    && appState.loginState == LoginState.LOGGED_OUT
                    && !(config.certificatePolicy == CertificatePolicy.hardware)) {
                // The last userList entry is the request-activation entry appended in setUserList,
                // so size minus one counts real users. With three entries (two users) delete-all
                // shows; with two entries (one user) it is hidden.
                if (appState.userList.size() - 1 > 1) {
                    deleteAllUsersItem.setVisible(true);
                } else {
                    deleteAllUsersItem.setVisible(false);
                }
                deleteUserItem.setVisible(true);
            }
            settingsItem.setVisible(true);
            infoItem.setVisible(true);
            // forgotPinUrl holding the literal text "null", in any case, hides the item; any other
            // value shows it.
            if (!"null".equalsIgnoreCase(config.forgotPinUrl)) {
                forgotPinItem.setVisible(true);
            } else {
                forgotPinItem.setVisible(false);
            }
            reactivateItem.setVisible(config.showReActivate);
        } catch (final Exception e) {
            Logger.logWithException(3, "on prepare options menu failed SW login.", e);
        }
        // The return value of super is ignored; true is always returned so the menu is displayed.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Login", null);

        // The activity stays registered in the shared stack until onDestroy removes it.
        appState.activityStack.add(this);
        // Kept so the anonymous listeners can pass this activity as navigation context.
        activity = this;

        // Lock screen orientation to portrait for smartphones
        String deviceType = this.getResources().getString(R.string.device_type);
        // Only a device_type resource equal to "SMARTPHONE" locks portrait; other devices may
        // rotate, which onConfigurationChanged handles.
        if (deviceType.equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Saves the entered PIN. */
    private void readPin() {
        // Copies the field into pin so the next onResume can restore it after setContentView
        // replaces the views.
        pin = ((EditText) findViewById(R.id.pin)).getText().toString();
    }

    /** Enable login buttons. */
    public void enableLoginButtons() {
        // Undoes the disabling done by the login click listener or by an uninitialized resume.
        findViewById(R.id.btn_login).setEnabled(true);
        findViewById(R.id.btn_hardware_cancel).setEnabled(true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Login", null);

        appState.activationCode = "";

        try {
            // The layout is inflated again on every resume, so every view reference, listener,
            // spinner adapter and keyboard below is recreated and earlier ones no longer apply.
            setContentView(R.layout.login);

            // While not initialized and not logging off, initialization starts with the resume
            // event and both buttons stay disabled until something re-enables them.
            if (!appState.initialized && appState.currentStep != FlowStep.LOGGING_OFF) {
                appState.dialogShown = false;
                ((InitializationHandler) HandlerRegistry.getInstance().getInitializationHandler()).init(ResumeEvent.LOGIN_ACTIVITY_ON_RESUME);
                findViewById(R.id.btn_login).setEnabled(false);
                findViewById(R.id.btn_hardware_cancel).setEnabled(false);
            }

            if (config.supportFamilyScenario && appState.currentStep != FlowStep.LOGGING_OFF) {
                findViewById(R.id.userIdLayout).setVisibility(View.VISIBLE);

                // The adapter wraps appState.userList directly, so the spinner shows the same list
                // later used to look up names by position.
                Adapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        appState.userList);
                ((ArrayAdapter<?>) adapter).setDropDownViewResource(R.layout.user_list_item);
                userSpinner = (Spinner) findViewById(R.id.userIdList);
                userSpinner.setAdapter((SpinnerAdapter) adapter);
                userSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(final AdapterView<?> parent,
                                               final View view, final int position, final long id) {
                        // The last position is the request-activation entry: it marks
                        // CREATE_NEW_USER, clears the PIN and opens SoftwareActivationActivity
                        // instead of selecting a user.
                        if (position == appState.userList.size() - 1) {
                            pin = "";
                            appState.currentStep = FlowStep.CREATE_NEW_USER;
                            ((EditText) findViewById(R.id.pin)).setText("");
                            pin = "";
                            navigator.startActivityOfClass(activity, SoftwareActivationActivity.class);
                        } else {
                            // Switching to a different user clears the PIN, so one user's PIN is
                            // not submitted for another; reselecting the same user keeps it.
                            if (appState.userName != null
                                    && !appState.userName.equals(appState.userList.get(position))) {
                                ((EditText) findViewById(R.id.pin)).setText("");
                                pin = "";
                            }
                            appState.userName = appState.userList.get(position);
                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                        //does nothing intentionally
                    }
                });
                // Restores the previous user's position. A name no longer in the list falls back
                // to index 0.
                if (appState.userName != null) {
                    int preselectIndex = appState.userList.indexOf(appState.userName);
                    if (preselectIndex == -1) { // User does not exist
                        preselectIndex = 0;
                    }
                    userSpinner.setSelection(preselectIndex);
                }
                // userName always follows the spinner's current selection, whether preselected
                // here or left at the spinner's own choice.
                appState.userName =
                        appState.userList.get(userSpinner.getSelectedItemPosition());
            }

            findViewById(R.id.btn_login).setOnClickListener(loginClickListener);
            /** Native Keyboard Listener*/
            EditText passwordEdit = (EditText) findViewById(R.id.pin);
            // The editor action clicks the login button only while it is enabled. Returning false
            // leaves the default IME handling in place.
            passwordEdit.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

                    if (findViewById(R.id.btn_login).isEnabled()) {
                        findViewById(R.id.btn_login).performClick();
                    }
                    return false;
                }
            });


            pinFilter = new FormValidator();

            // The pattern ".*" matches any text, so the field is constrained only by the other
            // arguments.
            pinFilter.addField(passwordEdit, ".*", 32, false);

            //secure keyboard
            findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
            // The keyboard container is hidden first; the keyboard then binds to that container
            // and its keyboard view.
            keyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);

            keyboard.registerEditText(R.id.pin, R.xml.keypadspecial);
            // Gaining focus shows the secure keyboard; the back key hides it again in onKeyDown.
            passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    if (hasFocus) {
                        keyboard.show(1);
                    }
                }
            });
            passwordEdit.setTypeface(Typeface.DEFAULT);
            // Puts back the PIN saved by readPin before the layout was rebuilt.
            AppUtils.setViewText(this, R.id.pin, pin);

            // The literal text "NULL" in maintenanceUrl, ignoring case, skips the maintenance
            // screen. Any other value opens it when logging is on and the step is neither ALERT
            // nor LOGGING_OFF.
            if (appState.loggingEnabled && appState.currentStep != FlowStep.ALERT
                    && appState.currentStep != FlowStep.LOGGING_OFF && !"NULL".equalsIgnoreCase(config.maintenanceUrl)) {
                navigator.startActivityOfClass(this, MaintenanceActivity.class);
            } else {
                // The saved-state alert is checked only when the maintenance screen is not opened.
                checkSavedState();
            }
            // The step is set only after the checks above, so they still see the step from before
            // this resume.
            appState.currentStep = FlowStep.LOGIN;

        } catch (final Exception e) {
            Logger.logWithException(3, "on resume failed SW login.", e);
        }

    }

    /**check and handle if any saved state is there*/
    private void checkSavedState() {
        // An empty or missing STATE means no interrupted state and no alert.
        SharedPreferences settings = this.getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
        if (settings != null) {
            String stateAtCrash = AppUtils.loadStringPreference(settings, "STATE", "");
            if ("".equals(stateAtCrash)) {
                return;
            }
            // Each STATE value picks a message, unknown ones keeping the session-logout default.
            // Example: "ChangePinActivity" picks err_pin_change_cancelled, and "LOGIN_CANCELLED"
            // picks err_background_during_login.
            int showMsgId = R.string.err_session_logout;
            if (stateAtCrash.equals("TransactionActivity") || stateAtCrash.equals("EnterPinActivity")
                    || stateAtCrash.equals("HardwareTransactionActivity")
                    || stateAtCrash.equals("HardwareEnterPinActivity")) {
                showMsgId = R.string.err_transaction_cancelled;
            } else if (stateAtCrash.equals("ChangePinActivity") || stateAtCrash.equals("HardwareChangePinActivity")) {
                showMsgId = R.string.err_pin_change_cancelled;
            } else if (stateAtCrash.equals("MessageSignActivity") || stateAtCrash.equals("QrLoginActivity")) {
                showMsgId = R.string.err_session_inactiv;
            } else if (stateAtCrash.equals("LOGIN_CANCELLED")) {
                showMsgId = R.string.err_background_during_login;
            }
            AlertDialogs.showAlert(showMsgId, 503, noopListener, false);
            try {
                SharedPreferences.Editor editor = settings.edit();
                // Removing the key makes the alert appear once; commit writes it synchronously.
                editor.remove("STATE");
                editor.commit();
            } catch (final Exception e) {
                Logger.logWithException(3, "read saved state failed SW login.", e);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving in both onStop and onPause keeps pin current whichever callback runs last.
        readPin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        readPin();
    }

    /**
     * refresh the user list according to the input from sdk for family
     * scenario.
     *
     * @param userList - the new user list
     */
    public void setUserList(final List<String> userList) {
        // Replaces the shared list, then appends the request-activation entry unless it is already
        // last, so a repeated call does not duplicate it. userSpinner must already have been set
        // by onResume.
        appState.userList = userList;
        if (userList.size() > 0) {
            if (!appState.userList.get(appState.userList.size() - 1).equals(
                    getString(R.string.menu_request_activation))) {
                appState.userList.add(AppUtils.getTopActivity().getString(R.string.menu_request_activation));
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            Adapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, appState.userList);
            ((ArrayAdapter<?>) adapter).setDropDownViewResource(R.layout.user_list_item);
            userSpinner.setAdapter((SpinnerAdapter) adapter);
            userSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent,
                                           final View view, final int position, final long id) {
                    // The last position opens activation; any other position sets userName and
                    // clears the PIN field.
                    if (position == appState.userList.size() - 1) {
                        pin = "";
                        appState.currentStep = FlowStep.CREATE_NEW_USER;
                        navigator.startActivityOfClass(activity, SoftwareActivationActivity.class);
                    } else {
                        appState.userName = appState.userList.get(position);
                        ((EditText) findViewById(R.id.pin)).setText("");
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                    //does nothing intentionally
                }
            });
            // Resyncs userName with the spinner after the new adapter resets its selection.
            appState.userName =
                    appState.userList.get(userSpinner.getSelectedItemPosition());
            // Dismissing the alert re-enables the login buttons.
            AlertDialogs.showAlert(R.string.usered_deleted, 501, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.this.enableLoginButtons();
                }
            }, false);
        } else {
            // With no users left, login is marked in progress and the UI inactive. Dismissing the
            // alert exits the SDK with code 0 and restarts the app.
            appState.loginInProgress = true;
            MainActivity.uiActive = false;

            // Alert 'All users are deleted" is shown
            AlertDialogs.showAlert(R.string.usered_deleted, 502, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.logWithException(1,"LoginActivity - Exit SDK and Restart App",null);
                    ((InitializationHandler) HandlerRegistry.getInstance().getInitializationHandler()).getSdk().exit(0);
                    navigator.restartApp();
                }
            }, false);
        }
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        // Saves the PIN, then reruns onResume to rebuild the layout for the new configuration;
        // this also reruns the initialization check and the saved-state check.
        super.onConfigurationChanged(newConfig);
        readPin();
        onResume();
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            // An inflation failure is only logged, and super still decides the return value.
            getMenuInflater().inflate(R.menu.session_menu, menu);
        } catch (final Exception e) {
            Logger.logWithException(3, "on create options menu failed SW login.", e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the add in onCreate so the shared stack does not keep a destroyed activity.
        appState.activityStack.remove(this);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

        //secure keyboard
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first hides a visible secure keyboard, otherwise it closes the app; either way
            // the event is consumed.
            if (keyboard.isShown()) {
                keyboard.hide();
            } else {
                navigator.closeApp(UiEvent.LOGIN_ACTIVITY_ON_KEY_DOWN);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        ((EditText) findViewById(R.id.pin)).setText("");
        // Any menu selection wipes the PIN, in the field and in pin, before its action runs.
        pin = "";
        super.onOptionsItemSelected(item);
        try {

            switch (item.getItemId()) {
                case R.id.item_settings:
                    navigator.startActivityOfClass(this, ConfigActivity.class);
                    break;
                case R.id.item_reactivate:
                    // Syncs userName with the spinner so reactivation targets the shown user.
                    if (userSpinner != null) {
                        appState.userName = appState.userList.get(userSpinner.getSelectedItemPosition());
                    }
                    navigator.startActivityOfClass(this, ReactivateActivity.class);
                    break;
                case R.id.item_info:
                    navigator.startActivityOfClass(this, AboutActivity.class);
                    break;

                case R.id.item_forgot_pin:
                    // Opens the configured forgot-PIN URL; the item is hidden when that URL is
                    // "null".
                    navigator.openWebView(config.forgotPinUrl, activity);
                    break;
                case R.id.item_deactivate: {
                    navigator.logout();
                }
                break;
                // Both buttons share one listener; only the positive one deactivates, with null as
                // the user name.
                case R.id.item_delete_all_users: {
                    String message = getResources().getString(R.string.dlg_logon_delete_all_users_msg);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                HandlerRegistry.getInstance().getDeactivationHandler().doDeactivate(null);
                            }
                        }
                    };
                    new AlertDialog.Builder(this).setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.yes), listener)
                            .setNegativeButton(getResources().getString(R.string.no), listener)
                            .show();
                }
                break;
                // The message uses userName at the moment the dialog opens, for example msg_1 + "
                // alice " + msg_2, while confirming reads the name again from the spinner before
                // deactivating.
                case R.id.item_delete_user: {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == Dialog.BUTTON_POSITIVE) {
                                appState.userName =
                                        appState.userList.get(userSpinner.getSelectedItemPosition());
                                HandlerRegistry.getInstance().getDeactivationHandler().doDeactivate(appState.userName);
                            }
                        }
                    };
                    String message =
                            getResources().getString(R.string.dlg_logon_delete_user_msg_1)
                                    + " " + appState.userName + " "
                                    + getResources().getString(R.string.dlg_logon_delete_user_msg_2);
                    new AlertDialog.Builder(this).setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.yes), listener)
                            .setNegativeButton(getResources().getString(R.string.no), listener)
                            .show();
                }
                break;
                default:
                    break;
            }
        } catch (final Exception e) {
            Logger.logWithException(3, "on options item selected failed SW login.", e);
        }
        // Always reports the selection as handled, even when the switch or an action failed.
        return true;
    }

}
