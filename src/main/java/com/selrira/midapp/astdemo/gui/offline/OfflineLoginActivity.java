/*
 * Shows the offline login screen, where the user picks an account (when the family scenario is
 * enabled) and may enter a PIN, then passes the user name and PIN to the simple handler's
 * offlineLogin. Nearly all wiring happens in onResume, which inflates the layout again on each
 * call and is also called directly after a configuration change, so the spinner, listeners and
 * secure keyboard are rebuilt every time. The typed PIN survives these rebuilds in the pin field:
 * savePin copies it out on pause, stop and configuration change, and onResume writes it back. The
 * shared AppState, AppFlowController and ConfigHolder singletons carry the flow step, the selected
 * user and the feature flags between this screen and the rest of the app.
 */
package com.selrira.midapp.astdemo.gui.offline;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.initialization.InitializationHandler;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.ResumeEvent;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

import java.util.ArrayList;

public class OfflineLoginActivity extends Activity {

    /**
     * Created only when local PIN verification is enabled and null until then, which is why
     * onKeyDown checks it before use.
     */
    private SecureKeyboard secureKeyboard;
    /**
     * Replaced on every resume and bound to the newly inflated PIN field.
     */
    private FormValidator pinFilter;

    private Spinner userSpinner = null;
    /**
     * Holds the PIN text across layout rebuilds. It is cleared on a user switch, a menu selection
     * or a cancel, and overwritten by savePin.
     */
    private String pin = "";
    private AppState appState = AppState.INSTANCE;
    private AppFlowController navigator = AppFlowController.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;

    /**
     * Re-enables both buttons after an error alert is dismissed, because the continue handler
     * disables them before it validates the PIN.
     */
    private final DialogInterface.OnClickListener errorDismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            findViewById(R.id.btn_continue_offline).setEnabled(true);
            findViewById(R.id.btn_try_again).setEnabled(true);
        }
    };

    /**
     * Used as the cancel action of the connecting dialog: it drops the PIN and restarts the app
     * flow.
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            pin = "";
            navigator.restartApp();
        }
    };

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The PIN is saved before onResume because onResume calls setContentView, which replaces
        // the PIN field with a new one. The saved value is then written back into it.
        savePin();
        onResume();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Offline Login", null);
        // Stays in the shared activity stack until onDestroy removes it.
        appState.activityStack.add(this);
        // Only smartphones are locked to portrait. Other device types can rotate, which triggers
        // onConfigurationChanged.
        if (this.getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            final int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        try {
            final MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.session_menu, menu);
        } catch (Exception e) {
            // Inflation failures are logged, and the superclass result is still returned.
            Logger.logWithException(3, "on create options menu failed offline login.", e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes the secure keyboard; otherwise it logs off.
                if (secureKeyboard != null && secureKeyboard.isShown()) {
                    secureKeyboard.hide();
                } else {
                    // Marking the step as LOGGING_OFF also stops a later onResume from starting
                    // initialization again.
                    appState.currentStep = FlowStep.LOGGING_OFF;
                    navigator.closeApp(UiEvent.OFFLINE_LOGIN_ACTIVITY_ON_KEY_DOWN);
                }
                return true;
            default:
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Any menu action clears both the visible field and the stored PIN before another screen
        // may be opened.
        EditText et = findViewById(R.id.pin);
        et.setText("");
        pin = "";
        super.onOptionsItemSelected(item);
        try {
            final int id = item.getItemId();
            if (id == R.id.item_settings) {
                navigator.startActivityOfClass(this, ConfigActivity.class);
            } else if (id == R.id.item_info) {
                navigator.startActivityOfClass(this, AboutActivity.class);
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on options item selected failed offline login.", e);
        }
        // Reports the item as handled in every case, including unknown ids and logged failures.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the typed PIN so that the next onResume can restore it into the freshly inflated
        // layout.
        savePin();
    }

    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        try {
            // settingsItem and infoItem are not declared in this class. Any exception while
            // showing them is logged, and the method still returns true.
            settingsItem.setVisible(true);
            infoItem.setVisible(true);
        } catch (Exception e) {
            Logger.logWithException(3, "on prepare options menu failed offline login.", e);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Offline Login", null);
        try {
            // Inflating the layout on every resume discards the earlier views, so every step below
            // looks the views up again and attaches new listeners.
            setContentView(R.layout.offline_login);
            // The app is not yet initialized and no log-off is in progress, so initialization is
            // started and both buttons begin disabled.
            if (!appState.initialized && appState.currentStep != FlowStep.LOGGING_OFF) {
                ((InitializationHandler) HandlerRegistry.getInstance().getInitializationHandler())
                        .init(ResumeEvent.LOGIN_ACTIVITY_ON_RESUME);
                findViewById(R.id.btn_continue_offline).setEnabled(false);
                findViewById(R.id.btn_try_again).setEnabled(false);
            }

            // Marks the flow as offline and resets the default view entries to exactly two items,
            // OTP and offline scan, in that order.
            appState.currentStep = FlowStep.OFFLINE;
            appState.defaultViewEntries = new ArrayList<String>();
            appState.defaultViewEntries.add(AppUtils.getTopActivity().getString(R.string.menu_otp));
            appState.defaultViewEntries.add(AppUtils.getTopActivity().getString(R.string.menu_offline_scan));

            if (config.supportFamilyScenario) {
                // The user selector is shown only in the family scenario. Otherwise userName is
                // left as it is.
                findViewById(R.id.userIdLayout).setVisibility(View.VISIBLE);
                // This removes the entry from the shared userList, which also backs the
                // spinner. If the entry is absent, the list stays unchanged.
                appState.userList.remove(getString(R.string.menu_request_activation));
                // The adapter wraps the shared userList itself and not a copy, so the spinner
                // shows whatever the list holds at this moment.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        appState.userList);
                adapter.setDropDownViewResource(R.layout.user_list_item);
                userSpinner = findViewById(R.id.userIdList);
                userSpinner.setAdapter(adapter);
                userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {

                        // Switching to another user discards the PIN entered so far.
                        if (appState.userName != null && !appState.userName.equals(appState.userList.get(position))) {
                            EditText et = findViewById(R.id.pin);
                            et.setText("");
                            pin = "";
                        }
                        // Mirrors the selection into the shared user name, which the continue
                        // button later passes to offlineLogin.
                        appState.userName = appState.userList.get(position);
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                    }
                });

                // Restores the previous choice, and a name that is no longer listed falls back to
                // position 0. For example, with userList [a, b] and userName b, position 1 is
                // selected.
                if (appState.userName != null) {
                    int pos = appState.userList.indexOf(appState.userName);
                    if (pos == -1) {
                        pos = 0;
                    }
                    userSpinner.setSelection(pos);
                }
                // Syncs userName with the spinner even when no name was stored. If userList is
                // empty, the position is -1 and get throws; the outer catch logs this and the rest
                // of the setup is skipped.
                appState.userName = appState.userList.get(userSpinner.getSelectedItemPosition());
            }
            if (config.localPinVerification) {
                findViewById(R.id.offline_login_pin_view).setVisibility(View.VISIBLE);

                // Puts back the PIN that savePin captured before the layout was replaced.
                AppUtils.setViewText(this, R.id.pin, pin);

                final EditText et1 = (EditText) findViewById(R.id.pin);
                // Any editor action on the PIN field, such as the keyboard's done key, clicks
                // continue when it is enabled. Returning false lets the default editor handling
                // run as well.
                et1.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                        if (findViewById(R.id.btn_continue_offline).isEnabled()) {
                            findViewById(R.id.btn_continue_offline).performClick();
                        }
                        return false;
                    }
                });

                // The pattern ".*" matches any text.
                pinFilter = new FormValidator();
                pinFilter.addField(et1, ".*", 32, false);

                // The keyboard container starts hidden and appears only through show(1) when the
                // PIN field gains focus.
                findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
                secureKeyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
                secureKeyboard.registerEditText(R.id.pin, R.xml.keypadspecial);

                et1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View v, final boolean hasFocus) {
                        if (hasFocus) {
                            secureKeyboard.show(1);
                        }
                    }
                });
                et1.setTypeface(Typeface.DEFAULT);
            } else {
                // Without local PIN verification the PIN view is not made visible here, and only
                // the title and description switch to the no-PIN text.
                AppUtils.setViewText(this, R.id.offline_logon_title, getString(R.string.dlg_offline_login_title_info));
                AppUtils.setViewText(this, R.id.offline_login_description,
                        getString(R.string.dlg_offline_login_description_without_pin));
            }

            findViewById(R.id.btn_try_again).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Try again restarts the whole app flow instead of retrying from this screen.
                    navigator.restartApp();
                }
            });

            findViewById(R.id.btn_continue_offline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Reads the spinner again at click time so that userName matches the entry
                    // currently shown.
                    if (config.supportFamilyScenario && userSpinner != null) {
                        appState.userName = appState.userList.get(userSpinner.getSelectedItemPosition());
                    }
                    // Disabling both buttons guards against double clicks: a click that arrives
                    // while continue is disabled is only logged. errorDismissListener or the next
                    // resume enables them again.
                    if (findViewById(R.id.btn_continue_offline).isEnabled()) {
                        findViewById(R.id.btn_continue_offline).setEnabled(false);
                        findViewById(R.id.btn_try_again).setEnabled(false);
                    } else {
                        Logger.logWithException(1, appState.logPrefix + "button activation clicked again", null);
                        return;
                    }

                    if (config.localPinVerification) {
                        try {
                            final EditText etPin = (EditText) findViewById(R.id.pin);
                            // The PIN is copied out and the field cleared at once, so the entered
                            // text does not stay on screen while the request runs.
                            pin = AppUtils.getViewText(OfflineLoginActivity.this, R.id.pin);
                            etPin.setText("");
                            int errorCode = 0;

                            // A null or empty PIN shows an alert whose dismissal re-enables the
                            // buttons. Setting errorCode to -1 skips the request.
                            if (pin == null || pin.length() <= 0) {
                                AlertDialogs.showAlert(R.string.err_pin_not_entered, 1400, errorDismissListener, false);
                                errorCode = -1;
                            }
                            if (errorCode == 0) {
                                // The cancel button of this dialog restarts the app through
                                // cancelListener.
                                ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel,
                                        cancelListener, true, 0);
                                HandlerRegistry.getInstance().getSimpleHandler().offlineLogin(appState.userName, pin);
                            }
                        } catch (Exception e) {
                            Logger.logWithException(3, "offline login failed.", e);
                        }
                    } else {
                        ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, cancelListener, true,
                                0);
                        // Without local verification the request is sent with a null PIN.
                        HandlerRegistry.getInstance().getSimpleHandler().offlineLogin(appState.userName, null);
                    }
                }
            });
        } catch (Exception e) {
            // A failure anywhere in the setup is logged, and the screen keeps whatever was
            // configured before the exception.
            Logger.logWithException(3, "on resume failed offline login.", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        savePin();
    }

    /**
     * Reads the PIN field of the current layout, so it relies on onResume having inflated
     * R.id.pin. It is called before views are replaced or the activity leaves the foreground.
     */
    private void savePin() {
        final EditText tf = findViewById(R.id.pin);
        pin = tf.getText().toString();
    }
}
