/*
 * Base screen class that the app's other screens extend, adding shared behaviour on top of the
 * platform Activity. It drops touches delivered while another window covers this one, and it marks
 * its window secure. It also coordinates backgrounding through the shared AppState, ConfigHolder
 * and AppFlowController singletons. When useResumeAfterBackground is set, onPause and onStop
 * suspend the background handler and save the locale, and onResume later resumes the handler and
 * reopens a queued MainActivity flow. Otherwise they save login state and restart or close the
 * app. Subclasses call setupNavigation to fill the action bar's drop-down list from
 * AppState.defaultViewEntries and switch screens by label.
 */
package com.selrira.midapp.astdemo.gui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.offline.OfflineScanActivity;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.gui.update.ForegroundCheckTask;
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.ActivityTracker;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.ImageTextSpinnerAdapter;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.midapp.astdemo.util.AppUtils;

import java.util.Locale;

public abstract class Activity extends android.app.Activity {

    /**
     * Menu items cached by onCreateOptionsMenu from the subclass's menu; findItem returns null for
     * an id the menu lacks, so any of these fields may be null.
     */
    protected MenuItem changePinItem;
    protected MenuItem deactivateItem;
    /**
     * The obscured-touch alert now on screen, or null; while it is non-null, further obscured
     * touches show no second alert.
     */
    private AlertDialog dialog;
    protected MenuItem forgotActivationItem;
    protected MenuItem forgotPinItem;
    protected MenuItem menuItem;
    protected MenuItem menuTokenItem;
    protected MenuItem connectHardwareItem;
    protected MenuItem disconnectHardwareItem;
    protected MenuItem hwChangePinItem;
    protected MenuItem messageListItem;
    protected MenuItem newUserItem;
    protected MenuItem otpItem;
    protected MenuItem reactivateItem;
    protected MenuItem deleteAllUsersItem;
    protected MenuItem deleteUserItem;
    protected MenuItem reloadItem;
    protected MenuItem homepageItem;
    protected MenuItem webViewItem;
    protected MenuItem messageSignItem;
    protected MenuItem qrLoginItem;
    protected MenuItem infoItem;
    protected MenuItem settingsItem;
    protected MenuItem logoutItem;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch marked obscured is consumed here and never passed to super. Other touches go to
        // super, whose result is returned.
        int action = ev.getFlags();
        // The flag is set when another visible window covered this one at the moment of the touch.
        if ((action & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
            Logger.log(4, "touch obscured!");
            android.app.Activity activity = AppUtils.getTopActivity();
            // An alert appears only if none is already open, a top activity exists and that
            // activity is not MainActivity; on MainActivity obscured touches are dropped without
            // any message.
            if (dialog == null && activity != null && !activity.getClass().getSimpleName().equals("MainActivity")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                // Not cancelable, so the alert can only be closed by OK, the one path that resets
                // the dialog field to null.
                alert.setCancelable(false);
                alert.setMessage(R.string.err_touch_obscured);
                alert.setPositiveButton(AppUtils.getTopActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Cancelling and clearing the field lets the next obscured touch raise a
                        // fresh alert.
                        Activity.this.dialog.cancel();
                        Activity.this.dialog = null;
                    }
                });
                dialog = alert.create();
                dialog.show();
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);

    }

    /**
     * On API 21 and later this reads the flag kept by ActivityTracker. Older versions run
     * ForegroundCheckTask and block until it finishes. Any exception there yields true, so onStop
     * then treats the app as in front and does nothing.
     */
    public boolean isAppOnTop() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            result = ActivityTracker.foreground;
        } else {
            try {
                result = new ForegroundCheckTask().execute(getApplicationContext()).get();
            } catch (Exception e) {
                Logger.log(4, "checking isAppOnTop error!");
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate builds any views, or it would not apply to
        // them.
        setTheme(android.R.style.Theme_Holo);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays; it is
        // set before the content is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each id is looked up in the menu passed in, so a subclass must inflate its menu before
        // calling this; ids missing from that menu leave their field null.
        logoutItem = menu.findItem(R.id.item_logout);
        changePinItem = menu.findItem(R.id.item_changepin);
        deactivateItem = menu.findItem(R.id.item_deactivate);
        reloadItem = menu.findItem(R.id.item_reload);
        menu.findItem(R.id.item_close);
        forgotPinItem = menu.findItem(R.id.item_forgot_pin);
        forgotActivationItem = menu.findItem(R.id.item_forgot_activation);
        newUserItem = menu.findItem(R.id.item_new_user);
        reactivateItem = menu.findItem(R.id.item_reactivate);
        deleteUserItem = menu.findItem(R.id.item_delete_user);
        deleteAllUsersItem = menu.findItem(R.id.item_delete_all_users);
        homepageItem = menu.findItem(R.id.item_homepage);
        webViewItem = menu.findItem(R.id.item_web_view);
        messageSignItem = menu.findItem(R.id.item_message_sign);
        qrLoginItem = menu.findItem(R.id.item_qr_login);
        infoItem = menu.findItem(R.id.item_info);
        settingsItem = menu.findItem(R.id.item_settings);
        messageListItem = menu.findItem(R.id.item_message_list);
        menu.findItem(R.id.item_search);
        menu.findItem(R.id.item_filter);
        menuItem = menu.findItem(R.id.item_menu);
        menuTokenItem = menu.findItem(R.id.item_menu_token);
        connectHardwareItem = menu.findItem(R.id.item_connect_hardware);
        disconnectHardwareItem = menu.findItem(R.id.item_disconnect_hardware);
        hwChangePinItem = menu.findItem(R.id.item_hw_changepin);
        otpItem = menu.findItem(R.id.item_otp);
        otpItem = menu.findItem(R.id.item_offline_scan);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setVisible(true);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Logger.log(4, "PowerManager is null");
        } else if (ConfigHolder.INSTANCE.useResumeAfterBackground && !pm.isScreenOn()) {
            Logger.logWithException(2, "PAUSE-SLEEP-MODE", null);
            AppState.INSTANCE.deviceNameSet = true;
            AppState.INSTANCE.locale = Locale.getDefault();
            HandlerRegistry.getInstance().getBackgroundHandler().suspend();

        } else if (!ConfigHolder.INSTANCE.useResumeAfterBackground && !pm.isScreenOn()) {
            if (AppUtils.getTopActivity() == null) {
                Logger.log(4, "AppUtils.getTopActivity() is null!");
            } else if (AppState.INSTANCE.activityStack.size() > 2 && !AppUtils.getTopActivity().getClass().getSimpleName().equals("MaintenanceActivity")) {
                if (AppState.INSTANCE.loginState == LoginState.LOGGED_IN || AppState.INSTANCE.loginState == LoginState.LOGGED_IN_BOTH) {
                    AppUtils.saveState();
                }
                AppFlowController.INSTANCE.restartApp();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden each time the menu is prepared; a subclass that wants it shown must make it
        // visible after calling this.
        if (deactivateItem != null) {
            deactivateItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // A close thread that is still alive means the app was in the middle of closing. It is
        // interrupted, the launcher activity is started in a new task with the stack above it
        // cleared, and the process exits, so nothing after this block runs.
        if (AppFlowController.INSTANCE.getCloseThread() != null && AppFlowController.INSTANCE.getCloseThread().isAlive()) {
            AppFlowController.INSTANCE.getCloseThread().interrupt();
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mStartActivity);
            this.finish();
            System.exit(0);
        }
        super.onResume();
        // Resuming only happens when no close thread exists and deviceNameSet shows that onPause
        // or onStop suspended the handler.
        if (AppFlowController.INSTANCE.getCloseThread() == null) {
            if (AppState.INSTANCE.deviceNameSet) {
                if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
                    Logger.logWithException(2, "Resume status: " + HandlerRegistry.getInstance().getBackgroundHandler().resume() + "" , null);
                    // Cleared so a later resume does not resume the handler a second time.
                    AppState.INSTANCE.deviceNameSet = false;

                    // If the device language changed while suspended, the app is closed instead of
                    // continuing with stale localized state.
                    if (!Locale.getDefault().equals(AppState.INSTANCE.locale)) {
                        AppFlowController.INSTANCE.closeApp(UiEvent.ACTIVITY_ON_RESUME);
                    } else {
                        if (AppState.INSTANCE.pendingStartScreen != 0) {
                            Logger.logWithException(1, "start queue is not empty - " + AppState.INSTANCE.pendingStartScreen, null);

                            // pendingStartScreen picks the MainActivity flow to reopen: 3 opens
                            // connect-or-login, 2 opens login and 1 opens software activation. Any
                            // other value opens nothing. The count is always reset to 0
                            // afterwards.
                            switch (AppState.INSTANCE.pendingStartScreen) {
                            case 3:
                                ((MainActivity) AppUtils.findActivityByName("MainActivity")).openConnectOrLogin();
                                break;
                            case 2:
                                ((MainActivity) AppUtils.findActivityByName("MainActivity")).openLogin();
                                break;
                            case 1:
                                ((MainActivity) AppUtils.findActivityByName("MainActivity")).openSoftwareActivation();
                                break;
                            default:
                                break;
                            }
                            AppState.INSTANCE.pendingStartScreen = 0;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Acts only when the whole app has left the foreground, so moving between the app's own
        // screens does not trigger any of this.
        if (!isAppOnTop()) {
            if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
                Logger.logWithException(2, "PAUSE-HOME-BUTTON(STOP)", null);
                // Skipped when onPause already suspended the handler because the screen went off.
                // This avoids a second suspend and keeps the locale saved at that time.
                if (!AppState.INSTANCE.deviceNameSet) {
                    AppState.INSTANCE.deviceNameSet = true;
                    AppState.INSTANCE.locale = Locale.getDefault();
                    HandlerRegistry.getInstance().getBackgroundHandler().suspend();
                }

            } else {
                // Without resume mode, login state is saved before the app is closed.
                if (AppState.INSTANCE.loginState == LoginState.LOGGED_IN || AppState.INSTANCE.loginState == LoginState.LOGGED_IN_BOTH) {
                    AppUtils.saveState();
                }
                // The waiting dialog is shown only once the app is initialized and this activity
                // is not already finishing.
                if (AppState.INSTANCE.initialized && !isFinishing()) {
                    ProgressDialogs.showWaitingDialog();
                }

                AppFlowController.INSTANCE.closeApp(UiEvent.ACTIVITY_ON_STOP);
            }
        }

    }

    @SuppressLint("NewApi")
    public void setupNavigation(final Activity activity, final int titleResId) {
        final AppState appState = AppState.INSTANCE;
        final AppFlowController flowController = AppFlowController.INSTANCE;

        ActionBar actionBar;
        if (appState.defaultViewEntries.size() > 1) {
            actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            } else {
                Logger.log(4, "actionBar is null!");
            }
            String[] s = new String[appState.defaultViewEntries.size()];
            int[] resICO = new int[appState.defaultViewEntries.size()];

            for (int i = 0; i < appState.defaultViewEntries.size(); i++) {
                s[i] = appState.defaultViewEntries.get(i);
                int iconId;
                // Labels are compared with getString results, so entries must hold the localized
                // strings, not keys.
                if (s[i].equals(getString(R.string.menu_web_view))) {
                    iconId = R.drawable.webview;
                } else if (s[i].equals(getString(R.string.menu_message_sign))) {
                    iconId = R.drawable.websign;
                } else if (s[i].equals(getString(R.string.menu_qr_login))) {
                    iconId = R.drawable.qr_login;
                } else if (s[i].equals(getString(R.string.menu_message_list))) {
                    iconId = R.drawable.inbox;
                } else if (s[i].equals(getString(R.string.menu_otp))) {
                    iconId = R.drawable.otp;
                } else if (s[i].equals(getString(R.string.menu_offline_scan))) {
                    iconId = R.drawable.qr_login;
                } else {
                    // A label with no known icon gets id 0.
                    iconId = 0;
                }
                resICO[i] = iconId;
            }
            actionBar.setListNavigationCallbacks(new ImageTextSpinnerAdapter(this, R.layout.navi_item, resICO, s), new ActionBar.OnNavigationListener() {

                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    String selected = appState.defaultViewEntries.get(itemPosition);
                    // Choosing the entry for the current screen, which is the one preselected
                    // below, changes nothing.
                    if (!selected.equals(getString(titleResId))) {
                        if (selected.equals(getString(R.string.menu_message_sign))) {
                            flowController.startActivityOfClass(activity, MessageSignActivity.class);
                        } else if (selected.equals(getString(R.string.menu_qr_login))) {
                            flowController.startActivityOfClass(activity, QrLoginActivity.class);
                        } else if (selected.equals(getString(R.string.menu_message_list))) {
                            flowController.startActivityOfClass(activity, MessageListActivity.class);
                            appState.retryCount = 0;
                        } else if (selected.equals(getString(R.string.menu_otp))) {
                            flowController.startActivityOfClass(activity, OtpActivity.class);
                        } else if (selected.equals(getString(R.string.menu_offline_scan))) {
                            flowController.startActivityOfClass(activity, OfflineScanActivity.class);
                        }

                        // A WebViewActivity stays open beneath the new screen; any other current
                        // activity is finished.
                        if (activity.getClass() != WebViewActivity.class) {
                            activity.finish();
                        }
                    }
                    // False is returned in every case.
                    return false;
                }

            });
            // Preselects the entry whose label equals this screen's title.
            actionBar.setSelectedNavigationItem(appState.defaultViewEntries.indexOf(getString(titleResId)));
        }
    }
}
