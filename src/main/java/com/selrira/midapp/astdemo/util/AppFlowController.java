/*
 * Coordinates the app's screens and session life cycle from one shared singleton that reads and
 * writes the global AppState and ConfigHolder. Incoming work is kept as Bundles in
 * appState.savedStates. sortQueue orders them by QUEUE_PRIORITY, and runQueue takes the head and
 * opens the matching PIN, transaction or message screen. Under the both certificate policy, a
 * badge on each screen shows how many entries are waiting. restartApp, restartSdk and closeApp
 * exit the SDK on a background thread, reset session fields and finish activities from the top of
 * appState.activityStack down. Push registration runs on an AsyncTask and stores its id in private
 * shared preferences. isReachable may block on the static sdkLock and sdkReady pair until a
 * connection state is known.
 */
package com.selrira.midapp.astdemo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.bridge.model.AstStatus;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.ProductType;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.initialization.InitializationHandler;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.fcm.PushRegistrar;
import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.MidAppWebView;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.displaymessage.DisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.displaymessage.HardwareDisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.gui.transaction.HardwareTransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.TransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.EnterPinActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.HardwareEnterPinActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.state.ThemePalettes.ResumeEvent;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single-constant enum, so INSTANCE is the one controller; its fields are shared by every caller
 * and by the background threads its methods start.
 */
public enum AppFlowController {
    INSTANCE;

    /**
     * Holds the last started push-registration task so removeRegistrationId can cancel it;
     * onPostExecute sets it back to null.
     */
    private AsyncTask<Void, Void, Void> registrationTask;
    private AppState appState;
    private ConfigHolder appConfig;
    /**
     * Non-null only while a closeApp run is in progress; closeApp uses it to refuse a second
     * concurrent run.
     */
    private Thread closeThread;

    /**
     * Null means no state is known yet; disconnectHardware resets it to null, and isReachable then
     * waits instead of answering at once.
     */
    private ConnectionState connectionState;

    /**
     * Static and public so other classes can lock it and signal sdkReady; in this class, only
     * isReachable waits on the condition.
     */
    public static ReentrantLock sdkLock = new ReentrantLock();
    public static Condition sdkReady = sdkLock.newCondition();

    /**
     * Caches the two global singletons so every method works on the same state and configuration
     * objects.
     */
    private AppFlowController() {
        appState = AppState.INSTANCE;
        appConfig = ConfigHolder.INSTANCE;
    }

    /**
     * Looks only at the top activity and compares its simple class name with six interaction
     * screens; one of these screens lower in the stack does not count, and renaming any of those
     * classes stops it from matching.
     */
    public static boolean isInteractionActivityShown() {
        boolean found = false;
        String activityName = AppUtils.getTopActivity().getClass().getSimpleName();
        if (activityName.equals("DisplayMessageActivity") || activityName.equals("TransactionActivity")
                || activityName.equals("HardwareDisplayMessageActivity") || activityName.equals("HardwareTransactionActivity")
                || activityName.equals("HardwareEnterPinActivity") || activityName.equals("EnterPinActivity") ) {
            found = true;
        }
        return found;
    }

    /**
     * Order matters here: the UI is marked inactive and the device is disconnected first, then the
     * stored state is cleared, so a later isReachable waits for a fresh state; only after that are
     * the screens above the connect screen closed.
     */
    public void disconnectHardware(){
        Logger.logWithException(1,"hardware disconnect",null);
        MainActivity.uiActive = false;
        HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
        connectionState = null;
        if (AppUtils.findActivityByName("HardwareConnectActivity") != null){
            ((HardwareConnectActivity) AppUtils.findActivityByName("HardwareConnectActivity")).disableSearch();
        }

        //close all activities above the hardware connect activity
        appState.alertShown = true;
        // Walks from the top of the stack down and finishes each activity until the first
        // HardwareConnectActivity; from then on found stays true and nothing lower is touched.
        // Example: [Main, HardwareConnect, Transaction, WebViewActivity] finishes WebViewActivity
        // and Transaction and leaves the lower two.
        if (AppUtils.findActivityByName("HardwareConnectActivity") != null){
            boolean found = false;
            for (int i = (appState.activityStack.size() - 1); i >= 0; i--) {
                if (!appState.activityStack.get(i).getClass().getSimpleName().equals("HardwareConnectActivity") && !found){
                    // Web view activities go through closeWebView before finish so
                    // appState.webView is also set to null.
                    if (appState.activityStack.get(i).getClass().getSimpleName().equals("WebViewActivity"))
                        closeWebView(appState.activityStack.get(i));
                    appState.activityStack.get(i).finish();
                } else {
                    found = true;
                }
            }
        }
    }

    /**
     * Lets callers see whether a close run started by closeApp is still under way.
     */
    public Thread getCloseThread() {
        return closeThread;
    }

    /**
     * Getting TenantId from Shared Preferences.
     *
     * @return the tenantId
     */
    public String getTenantId() {
        // Falls back to the empty string when the key is absent, and also when the stack is empty
        // or the read throws, since the exception is caught and only logged.
        String tenantId = "";

        try {
            // The bottom activity in the stack serves only as the Context for the private
            // preferences file.
            SharedPreferences prefs = appState.activityStack.get(0).getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
            if (prefs != null) {
                tenantId = prefs.getString("TENANT_ID", "");
            }
        } catch (Exception error) {
            Logger.logWithException(3, "get tenant id failed", null);
        }

        return tenantId;
    }

    /**
     * StartActivity is skipped. On any other top screen whose layout lacks the badge views, the
     * null view throws, and the catch logs it instead of passing it on.
     */
    public void hideNotification() {
        try {
            Activity activity = AppUtils.getTopActivity();
            if (!activity.getClass().getSimpleName().equals("StartActivity")){
                activity.findViewById(R.id.notification).setVisibility(View.GONE);
                ((TextView) activity.findViewById(R.id.notification_count)).setText("0");
            }
        }
        catch (Exception error){
            Logger.logWithException(3, "can not hide notification: notification not available", null);
        }
    }

    // If no connection state is known yet, waits up to five seconds for it under the lock.
    public boolean isReachable() {
        // The wait's return value is ignored; the state is checked again afterward. A timeout with
        // the state still null therefore gives false, and an interrupt also gives false through
        // the catch.
        if (connectionState == null) {
            try {
                sdkLock.lock();
                sdkReady.await(5, TimeUnit.SECONDS);
                return connectionState != null && connectionState == ConnectionState.REACHABLE;
            } catch (Exception ignore) {
                return false;
            } finally {
                sdkLock.unlock();
            }
        }
        // Fast path: once a state is known, the answer comes without taking the lock.
        return connectionState == ConnectionState.REACHABLE;
    }

    /**
     * Acts only under the both certificate policy. With entries queued, the badge shows the queue
     * size unless the top screen is the idle view; with an empty queue, the badge is hidden.
     */
    public void updateNotificationCount() {
        if (appConfig.certificatePolicy == CertificatePolicy.both) {
            Activity activity = AppUtils.getTopActivity();
            String activityName = activity.getClass().getSimpleName();
            if (!appState.savedStates.isEmpty()){
                // idleView is compared here with equals against the simple class name, so
                // it is used as a literal name, not as a pattern.
                if (!activityName.equals(appConfig.idleView)){
                    ((TextView) activity.findViewById(R.id.notification_count)).setText("" + appState.savedStates.size());
                }
            }
            else {
                hideNotification();
            }
        }
    }

    /**
     * Each call builds a new task and overwrites registrationTask, so removeRegistrationId can
     * cancel only the most recent one.
     */
    public void registerPushNotification(){
        Logger.logWithException(1, "start push notification registration", null);

        registrationTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FirebaseInstanceId instanceID;

                // With Google services, the Firebase token is registered. Otherwise
                // huaweiPushToken is registered as the token, but only with Huawei services; with
                // neither, nothing is registered.
                if (appState.googleServicesAvailable) {
                    // The token is fetched and registered inside doInBackground, off the calling
                    // thread.
                    instanceID = FirebaseInstanceId.getInstance();
                    String registrationID = instanceID.getToken();
                    PushRegistrar.registerPush(registrationID);
                }
                else {
                    if (appState.huaweiServicesAvailable) {
                        Logger.logWithException(1, "using huaweiPushtoken: " + appState.huaweiPushToken, null);
                        PushRegistrar.registerPush(appState.huaweiPushToken);
                    }
                    else
                        Logger.logWithException(1, "no google and huawei service available!", null);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the background work finishes, marking that there
                // is no longer a task to cancel.
                registrationTask = null;
            }
        };
        // The three nulls fill the Void varargs; the task takes no input.
        registrationTask.execute(null, null, null);
    }

    /**
     * The stored id travels in appState.newPin, with appState.pin set to a fixed marker string. It
     * is then sent by a set-property request for MIDENTITY under the hardware policy, and for
     * VIRTUALDEVICE under any other policy, both included.
     */
    public void setRegistrationIdOnServer(){
        Logger.logWithException(1, "try to set registration id on ssms", null);
        try {
            SharedPreferences prefs = appState.activityStack.get(0).getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
            // When the preferences hold no REGISTRATION_ID, nothing is sent and only a log line is
            // written.
            if (prefs != null && prefs.contains("REGISTRATION_ID")){
                appState.newPin = prefs.getString("REGISTRATION_ID", "");
                appState.pin = "pushNotification";
                if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.hardware){
                    HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(ProductType.MIDENTITY);
                } else {
                    HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(ProductType.VIRTUALDEVICE);
                }
            }
            else {
                Logger.logWithException(1, "registration id already saved.", null);
            }
        }
        catch (Exception error){
            Logger.logWithException(3, "register push notification on SSMS failed.", null);
        }
    }

    /**
     * Removes at most one entry: the first with priority 1 or 3, which runQueue treats as hardware
     * work. The removed flag stops the loop from acting again after the indices shift. Example:
     * priorities [2,3,1] lose the 3 at index 1 and become [2,1].
     */
    public void removeHardwareMessages(){
        boolean removed = false;

        for (int order = 0; order < appState.savedStates.size(); order++) {
            if (!removed){
                int priority = appState.savedStates.get(order).getInt("QUEUE_PRIORITY");
                if (priority == 3 || priority == 1) {
                    Logger.logWithException(1, "removed hardware object from message queue.", null);
                    appState.savedStates.remove(order);
                    // After removal, the badge count is refreshed, following the same rules as
                    // updateNotificationCount, or the badge is hidden once the queue is empty.
                    if (!appState.savedStates.isEmpty()) {
                        if (appConfig.certificatePolicy == CertificatePolicy.both) {
                            if (!AppUtils.getTopActivity().getClass().getSimpleName().equals(appConfig.idleView))
                                ((TextView) AppUtils.getTopActivity().findViewById(R.id.notification_count)).setText("" + appState.savedStates.size());
                        }
                    } else
                        hideNotification();
                    removed = true;
                }
            }
        }
    }

    /**
     * Clears the cached hardware identity so stale device data is not shown after a disconnect or
     * logout.
     */
    public void resetHardwareData() {
        appState.response = null;
        appState.hardwareSerialNumber = "";
        appState.softwareName = "";
        appState.hardwareVersion = null;

        try {
            // If an AboutActivity is anywhere in the stack, its four hardware fields switch to the
            // not-available text at once rather than on its next refresh.
            if (AppUtils.findActivityByName("AboutActivity") != null) {
                AboutActivity aboutActivity = (AboutActivity)AppUtils.findActivityByName("AboutActivity");
                String notAvailable = aboutActivity.getString(R.string.dlg_about_not_available);
                AppUtils.setViewText(aboutActivity, R.id.dlg_about_hardware_number, notAvailable);
                AppUtils.setViewText(aboutActivity, R.id.dlg_about_hardware_device_name, notAvailable);
                AppUtils.setViewText(aboutActivity, R.id.dlg_about_hardware_serial_no, notAvailable);
                AppUtils.setViewText(aboutActivity, R.id.dlg_about_hardware_version, notAvailable);
            }
        }catch (Exception error) {
            Logger.logWithException(3, "reset hardware data failure", error);
        }
    }

    /**
     * Full session reset: a background thread exits the SDK, resets session fields, closes every
     * screen and starts MainActivity fresh.
     */
    public void restartApp() {
        Logger.logWithException(1, "restart app", null);
        // Set on the calling thread before the thread starts, so code that checks currentStep sees
        // the logoff at once.
        appState.currentStep = FlowStep.LOGGING_OFF;
        Thread thread = new Thread() {
            @Override
            public void run() {
                appState.dialogShown = true;
                HandlerRegistry.getInstance().getSimpleHandler().reset();

                // The SDK exit runs on this background thread with code 0; the state below is
                // cleared only after it returns.
                Logger.logWithException(2, "call sdk exit", null);
                ((InitializationHandler)HandlerRegistry.getInstance().getInitializationHandler()).getSdk().exit(0);
                Logger.logWithException(2, "sdk exit finished", null);

                // Initialization
                appState.initialized = false;
                // The logout URL loads only when one is configured and a web view exists; the text
                // null, in any letter case, counts as not configured.
                if(null != appConfig.openOnLogoutUrl  && null != appState.webView &&
                        !appConfig.openOnLogoutUrl.toLowerCase().equals("null")) {
                    appState.webView.loadUrl(appConfig.openOnLogoutUrl);
                }
                appState.challenge = null;
                appState.busy = false;
                appState.logPrefix = "";
                appState.loginInProgress = false;
                appState.defaultViewEntries = new ArrayList<String>();

                resetHardwareData();

                appState.loginState = LoginState.LOGGED_OUT;

                ProgressDialogs.dismissWaitingDialog();
                ProgressDialogs.dismissConnectingDialog();

                // Finishes every activity from top to bottom, skipping any that are already
                // finishing. At index 0, the handlers are cleared and MainActivity is started,
                // using the bottom activity as the Context after that activity's own finish call.
                for (int order = (appState.activityStack.size() - 1); order >= 0; order--) {
                    Logger.logWithException(1, "exit " + appState.activityStack.get(order).getClass().getSimpleName(), null);
                    if (appState.activityStack.get(order).isFinishing()) {
                        Logger.logWithException(1, "activity already finished", null);
                    } else {
                        if (appState.activityStack.get(order).getClass().getSimpleName().equals("WebViewActivity")){
                            closeWebView(appState.activityStack.get(order));
                        }
                        appState.activityStack.get(order).finish();
                    }
                    if (order == 0) {
                        HandlerRegistry.getInstance().clearHandlers();
                        Intent intent = new Intent(appState.activityStack.get(order), MainActivity.class);
                        appState.activityStack.get(order).startActivity(intent);
                    }
                }
            }
        };
        thread.start();

        // Shown on the calling thread right after the restart thread starts.
        ProgressDialogs.showWaitingDialog();
    }

    /**
     * Exits the SDK with code 0, marks the app as not busy and not initialized, then re-runs
     * initialization with the restart-SDK event. Unlike restartApp, it leaves screens and session
     * fields alone.
     */
    public void restartSdk(){
        Logger.logWithException(1, "restart sdk", null);
        Thread thread = new Thread() {
            @Override
            public void run() {
                ((InitializationHandler)HandlerRegistry.getInstance().getInitializationHandler()).getSdk().exit(0);
                Logger.logWithException(2, "SDK destroyed", null);
                appState.busy = false;
                appState.initialized = false;
                ((InitializationHandler)HandlerRegistry.getInstance().getInitializationHandler()).init(ResumeEvent.APP_FUNCTIONS_RESTART_SDK);
            }
        };
        thread.start();

        ProgressDialogs.showWaitingDialog();
    }

    /**
     * Runs one unit of work per call. With a queued entry, it opens the matching screen; with an
     * empty queue, it may retry a failed or cancelled PIN-change or device-name step.
     */
    public void runQueue(){
        Logger.logWithException(1, "Run Queue, size = "+appState.savedStates.size(), null);

        if (!appState.savedStates.isEmpty()){
            // Takes and removes the head, so sortQueue must have run for the lowest priority
            // number to be handled first.
            Bundle bundle = appState.savedStates.get(0);
            appState.savedStates.remove(0);

            int priority = bundle.getInt("QUEUE_PRIORITY");
            int type = bundle.getInt("QUEUE_TYPE");

            // Priorities 1 and 3 open hardware screens, and 2 and 4 open software ones; QUEUE_TYPE
            // 1 means a PIN-authorization step for priorities 1 and 2. Example: priority 2 with
            // type 0 copies DISPLAY_DATA and CONFIRMATION_TYPE into appState and opens
            // TransactionActivity with the bundle as the BUNDLE extra.
            if (priority == 1 || priority == 2) {
                if (type == 1){
                    if (priority == 1){
                        Logger.logWithException(1, "Run Hardware Transaction Authorization.", null);
                        startActivityOfClass(AppUtils.getTopActivity(), HardwareEnterPinActivity.class);
                    } else {
                        Logger.logWithException(1, "Run Software Transaction Authorization.", null);
                        startActivityOfClass(AppUtils.getTopActivity(), EnterPinActivity.class);
                    }
                }
                else {
                    if (priority == 1){
                        Logger.logWithException(1, "Run Hardware Transaction.", null);
                        // Hardware screens get no bundle; they receive the hardware confirmation
                        // code through appState.confirmationType instead.
                        appState.confirmationType =  ConfirmationType.HARDWARE_CONFIRMATION.getCode();
                        startActivityOfClass(AppUtils.getTopActivity(), HardwareTransactionActivity.class);
                    } else {
                        Logger.logWithException(1, "Run Software Transaction.", null);
                        appState.displayData = bundle.getString("DISPLAY_DATA");
                        appState.confirmationType = bundle.getInt("CONFIRMATION_TYPE");
                        Intent intent = new Intent(AppUtils.getTopActivity(), TransactionActivity.class);
                        intent.putExtra("BUNDLE", bundle);
                        AppUtils.getTopActivity().startActivity(intent);
                    }
                }
            } else if (priority == 3 || priority == 4) {
                if (priority == 3){
                    Logger.logWithException(1, "Run Hardware Display Message.", null);
                    appState.confirmationType = ConfirmationType.HARDWARE_CONFIRMATION.getCode();
                    startActivityOfClass(AppUtils.getTopActivity(), HardwareDisplayMessageActivity.class);
                } else {
                    Logger.logWithException(1, "Run Software Display Message.", null);
                    Intent intent = new Intent(AppUtils.getTopActivity(), DisplayMessageActivity.class);
                    intent.putExtra("BUNDLE", bundle);
                    AppUtils.getTopActivity().startActivity(intent);
                }
            }
        }
        else {
            // For a failed PIN change, the retry happens only if the matching change screen is
            // still in the stack. busy is cleared before the request is re-sent for the software
            // or hardware product.
            if ((AppUtils.findActivityByName("ChangePinActivity") != null && appState.currentStep == FlowStep.SOFTWARE_PIN_CHANGE_FAILED)
                || (AppUtils.findActivityByName("HardwareChangePinActivity") != null && appState.currentStep ==  FlowStep.HARDWARE_PIN_CHANGE_FAILED)) {
                appState.busy = false;
                if (appState.currentStep == FlowStep.SOFTWARE_PIN_CHANGE_FAILED) {
                    Logger.logWithException(1, "Run Software Pin Change.", null);
                    HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(ProductType.VIRTUALDEVICE);
                } else {
                    Logger.logWithException(1, "Run Hardware Pin Change.", null);
                    HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(ProductType.MIDENTITY);
                }
            }
            else if ((AppUtils.findActivityByName("DeviceNameActivity") != null && appState.currentStep ==  FlowStep.SOFTWARE_DEVICE_NAME_FAILED)
                    || (appState.currentStep ==  FlowStep.SOFTWARE_DEVICE_NAME_CANCELLED)){
                appState.busy = false;
                if (appState.currentStep == FlowStep.SOFTWARE_DEVICE_NAME_CANCELLED) {
                    Logger.logWithException(1, "Run Software Device Name (GET).", null);
                    HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.VIRTUALDEVICE);
                } else {
                    Logger.logWithException(1, "Run Software Device Name (SET).", null);
                    HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(ProductType.VIRTUALDEVICE);
                }
            }
            else if ((AppUtils.findActivityByName("HardwareDeviceNameActivity") != null && appState.currentStep ==  FlowStep.HARDWARE_DEVICE_NAME_FAILED)
                    || (appState.currentStep ==  FlowStep.HARDWARE_DEVICE_NAME_CANCELLED)){
                appState.busy = false;
                if (appState.currentStep == FlowStep.HARDWARE_DEVICE_NAME_CANCELLED) {
                    Logger.logWithException(1, "Run Hardware Device Name (GET).", null);
                    HandlerRegistry.getInstance().getGetPropertyHandler().requestProperty(ProductType.MIDENTITY);
                } else {
                    Logger.logWithException(1, "Run Hardware Device Name (SET).", null);
                    HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(ProductType.MIDENTITY);
                }
            }
            else {
                // Every empty-queue path clears busy, so the app is free to accept new work
                // afterward.
                Logger.logWithException(1, "Nothing to run.", null);
                appState.busy = false;
            }
        }
    }

    /**
     * Sorts savedStates in ascending order of QUEUE_PRIORITY, so priority 1 ends up at the head
     * that runQueue takes. Collections.sort is stable, so equal priorities keep their arrival
     * order. Example: [4,1,2,1] becomes [1,1,2,4], with the two 1s in their original order.
     */
    public void sortQueue(){
        // With exactly one entry, the sort is skipped; an empty list still reaches
        // Collections.sort, which leaves it unchanged.
        if (appState.savedStates.size() != 1) {
            Comparator comparator = new Comparator() {

                public int compare(Object o1, Object o2) {
                    // Bundle.getInt returns 0 for a missing key, so an entry without a priority
                    // sorts ahead of all others.
                    int priority1 = ((Bundle)o1).getInt("QUEUE_PRIORITY");
                    int priority2 = ((Bundle)o2).getInt("QUEUE_PRIORITY");

                    // Returns -1, 0 or 1 directly instead of subtracting the two values.
                    return priority1 == priority2 ? 0 : (priority1 > priority2) ? 1 : -1;
                }
            };

            Collections.sort(appState.savedStates, comparator);
        }
        else {
            Logger.logWithException(1, "queue is empty", null);
        }
    }

    /**
     * Acts only when QrLoginActivity is on top and its camera is set. appState.pinChanged is set
     * true just before the preview starts, and stopCameraPreview sets it back to false.
     */
    public void startCameraPreview(){
        try{
            if (AppUtils.getTopActivity().getClass().getSimpleName().equals("QrLoginActivity")){
                if (((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).getCamera() != null){
                    appState.pinChanged = true;
                    ((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).getCamera().startPreview();
                }
            }
        }
        catch (Exception error){
            Logger.logWithException(1, "can't start camera", null);
        }
    }

    /**
     * Mirrors startCameraPreview: it clears pinChanged, then stops the preview and cancels
     * autofocus. The catch logs any camera error rather than throwing it.
     */
    public void stopCameraPreview(){
        try{
            if (AppUtils.getTopActivity().getClass().getSimpleName().equals("QrLoginActivity")){
                if (((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).getCamera() != null){
                    appState.pinChanged = false;
                    ((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).getCamera().stopPreview();
                    ((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).getCamera().cancelAutoFocus();
                }
            }
        }
        catch (Exception error){
            Logger.logWithException(1, "can't stop camera", null);
        }
    }

    /**
     * Deactivates, clears the user, challenge and response, and saves settings before restartApp,
     * so the restart begins from a saved logged-out state.
     */
    public void logout() {
        HandlerRegistry.getInstance().getDeactivationHandler().doDeactivate(null);
        appState.userName = "";
        appState.busy = false;
        appState.challenge = null;
        appState.response = null;
        AppUtils.saveSettings();
        restartApp();
    }

    /**
     * The SDK exit code passed is event.ordinal(), so reordering the UiEvent constants changes the
     * code the SDK receives.
     */
    public void closeApp(final UiEvent event) {
        Logger.logWithException(1, "close app with code: " + event, null);

        // A call made while closeThread is set is ignored. The field is cleared at the end of a
        // run, whether it completes or throws, so a later call can start a new run.
        if (closeThread == null) {
            closeThread = new Thread() {

                @Override
                public void run() {
                    try {

                        // Logging is turned on for the close run regardless of its earlier
                        // setting.
                        appState.loggingEnabled = true;

                        appState.dialogShown = true;

                        appState.loginState = LoginState.LOGGED_OUT;
                        appState.defaultViewEntries = new ArrayList<String>();

                        HandlerRegistry.getInstance().getSimpleHandler().reset();

                        resetHardwareData();
                        // Records whether an SDK instance existed and was exited; web view
                        // activities are closed only when it is true.
                        boolean destroyed = false;

                        // check if SDK is active
                        if(null != ((InitializationHandler)HandlerRegistry.getInstance().getInitializationHandler()).getSdk()) {
                            ((InitializationHandler)HandlerRegistry.getInstance().getInitializationHandler()).getSdk().exit(event.ordinal());
                            Logger.logWithException(2, "SDK destroyed", null);
                            destroyed = true;
                            appState.initialized = false;
                        }

                        ProgressDialogs.dismissWaitingDialog();
                        ProgressDialogs.dismissConnectingDialog();

                        // Unlike restartApp, this finishes only activities of the app's own base
                        // Activity type whose isAppOnTop is false. Other activities stay, and no
                        // MainActivity is started.
                        for (int order = (appState.activityStack.size() - 1); order >= 0; order--) {
                            Logger.logWithException(1, "exit " + appState.activityStack.get(order).getClass().getSimpleName(), null);
                            if (appState.activityStack.get(order).isFinishing()) {
                                Logger.logWithException(1, "activity already finished", null);
                            } else {
                                if (appState.activityStack.get(order).getClass().getSimpleName().equals("WebViewActivity")){
                                    if (destroyed) {
                                        closeWebView(appState.activityStack.get(order));
                                    }
                                }
                                Activity activity = appState.activityStack.get(order);
                                if (activity instanceof com.selrira.midapp.astdemo.gui.Activity) {
                                    com.selrira.midapp.astdemo.gui.Activity baseActivity = (com.selrira.midapp.astdemo.gui.Activity) activity;
                                    if (!baseActivity.isAppOnTop())
                                        appState.activityStack.get(order).finish();
                                }
                            }
                        }

                        // The logout URL loads after the screens are processed, under the same
                        // three conditions as in restartApp.
                        if(null != appConfig.openOnLogoutUrl && null != appState.webView &&
                                !appConfig.openOnLogoutUrl.toLowerCase().equals("null")) {
                            appState.webView.loadUrl(appConfig.openOnLogoutUrl);
                        }

                        closeThread = null;

                    } catch (Exception error) {
                        Logger.logWithException(3, "exit failed: " + error.getMessage(), null);
                        closeThread = null;
                    }
                }
            };
            closeThread.start();
        }
    }
    /**
     * Close the web view.
     *
     * @param activity is the activity whose web view is closed
     */

    public final void closeWebView(Activity activity) {
        // Delegates to the web view handler. appState.webView is cleared only for WebViewActivity,
        // and a failure is logged, not thrown.
        Logger.logWithException(2, "close web view", null);

        try {
            HandlerRegistry.getInstance().getWebViewHandler().closeWebView(activity);
            if (activity.getClass().getSimpleName().equals("WebViewActivity"))
                appState.webView = null;
        } catch (Exception error) {
            Logger.logWithException(3, "close web view failure", null);
        }
    }

    /**
     * Acts only under the both policy: it shows the badge with the current queue size and sets a
     * tap on it to run the next queued entry. Each call replaces the previous listener.
     */
    public void showNotification(final Activity activity) {
        if (appConfig.certificatePolicy == CertificatePolicy.both) {

            activity.findViewById(R.id.notification).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.notification_count)).setText("" + appState.savedStates.size());
            activity.findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    runQueue();
                }
            });
        }
    }

    /**
     * Same clearing steps as logout, but the message is passed to deactivation and the app is not
     * restarted, so the current screens stay open.
     */
    public void logoutWithMessage(String logoutMessage) {
        HandlerRegistry.getInstance().getDeactivationHandler().doDeactivate(logoutMessage);
        appState.userName = "";
        appState.busy = false;
        appState.challenge = null;
        appState.response = null;
        AppUtils.saveSettings();
    }

    /**
     * Returns true when the whole url matches at least one whitelist regex, because String.matches
     * anchors both ends; for example, the pattern a.* matches abc but not xabc. The loop continues
     * after a hit, but the result is the same.
     */
    public boolean openWhitelistedUrl(String url) {
        Activity activity = AppUtils.getTopActivity();

        if (appConfig.whitelist != null) {
            boolean found = false;
            for (String whitelistItem : appConfig.whitelist) {
                if (url.matches(whitelistItem)) {
                    found = true;
                }
            }
            // A match returns true even when no installed app resolves the view intent and nothing
            // opens; a null whitelist returns false without any check.
            if (found) {
                Intent startWebIntent = new Intent(Intent.ACTION_VIEW);
                startWebIntent.setData(Uri.parse(url));
                List<ResolveInfo> list = activity.getApplication().getPackageManager().queryIntentActivities(startWebIntent, 0);
                if (list.size() > 0) {
                    activity.startActivity(startWebIntent);
                }
            }
            return found;
        }
        return false;
    }

    /**
     * Same badge display as showNotification, but without a click listener, so tapping does not
     * run the queue.
     */
    public void showReadOnlyNotification(Activity activity) {
        if (appConfig.certificatePolicy == CertificatePolicy.both) {
            Logger.logWithException(1, "show read only notification on " + activity.getClass().getSimpleName(), null);
            activity.findViewById(R.id.notification).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.notification_count)).setText("" + appState.savedStates.size());
        }
    }

    /**
     * Finishes activities from the top down through the topmost HardwareConnectActivity, then
     * stops. Unlike disconnectHardware, the connect screen itself is finished too. Example: [Main,
     * HardwareConnect, Pin] finishes Pin and HardwareConnect and leaves Main.
     */
    public void finishNonConnectActivities(){

        if (AppUtils.findActivityByName("HardwareConnectActivity") != null){
            for (int i = (appState.activityStack.size() - 1); i >= 0; i--) {
                if (appState.activityStack.get(i).getClass().getSimpleName().equals("HardwareConnectActivity")) {
                    appState.activityStack.get(i).finish();
                    break;
                }
                appState.activityStack.get(i).finish();
            }
            // busy is cleared only when a connect screen was present; otherwise the method does
            // nothing.
            appState.busy = false;
        }
    }

    /**
     * The same full-string regex test that openWhitelistedUrl applies inline; a malformed pattern
     * throws PatternSyntaxException.
     */
    public static boolean matches(String url, String whitelistItem) {
        return url.matches(whitelistItem);
    }

    /**
     * Starts the class with an explicit intent that carries no extras, so the target screen must
     * read its data from appState.
     */
    public void startActivityOfClass(Activity activity, Class clazz) {
        Intent intent = new Intent(activity, clazz);
        activity.startActivity(intent);
    }

    /**
     * The URL is passed under WEB_URL. externalWhitelist must not be null, since its size sets the
     * array length.
     */
    public final void openWebView(String url, Activity activity) {
        Intent intent = new Intent(activity, MidAppWebView.class);
        Bundle b = new Bundle();
        b.putString("WEB_URL", url);
        // The external whitelist goes to the web view as a String array extra named WHITELIST, and
        // configBundle goes in as CONFIG.
        String[] whitelistArray = new String[appConfig.externalWhitelist.size()];
        appConfig.externalWhitelist.toArray(whitelistArray);
        b.putStringArray("WHITELIST", whitelistArray);
        b.putString("CONFIG", appState.configBundle);
        intent.putExtras(b);
        activity.startActivity(intent);
    }

    /**
     * Cancels any pending registration task with interruption allowed and always clears
     * appState.newPin. The stored REGISTRATION_ID is deleted only when status is OK.
     */
    public void removeRegistrationId(AstStatus status){
        if (registrationTask != null)
            registrationTask.cancel(true);

        try {
            appState.newPin = "";
            if (status == AstStatus.OK){
                SharedPreferences prefs = appState.activityStack.get(0).getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
                if (prefs != null && prefs.contains("REGISTRATION_ID")){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("REGISTRATION_ID");
                    // commit writes synchronously on the calling thread, so the key is gone when
                    // this returns.
                    editor.commit();
                }
            }
        } catch (Exception error) {
            Logger.logWithException(3, "registration id not removed", null);
        }
    }

    /**
     * Only stores the value and leaves sdkLock and sdkReady alone; a waiting isReachable reads it
     * once its wait ends.
     */
    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }
}
