/*
 * Receives the library's update callbacks and turns them into screens or an app close. Each of the
 * three callbacks stores the reported product type in a static field, which doStartUpdate and
 * doOpenInfoUrl later pass to the StateListener given to setHandler. For that reason setHandler
 * and at least one callback must run before those static calls. onUpdateInformationAvailable packs
 * the update data into a bundle and then either queues it, opens the virtual-device update view,
 * or starts the hardware update activity. onUpdateBegin and onOpenInfoUrlEnd both end by setting
 * the logging-off step and closing the app.
 */
package com.selrira.midapp.astdemo.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.bridge.OperationListener;
import app.bridge.StateListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.UpdateStatus;
import app.bridge.model.UpdaterType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.update.HardwareUpdateActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Handles the update callbacks of the library
 */
public class UpdateHandler implements OperationListener {

    /**
     * Product type from the most recent callback; it is null until a callback arrives and is sent
     * unchanged by both static do methods.
     */
    protected static ProductType device;

    private static UpdateHandler instance;
    /**
     * Library listener used by doStartUpdate and doOpenInfoUrl; it must be set through setHandler
     * before either is called.
     */
    private static StateListener handler;

    private MainActivity activity;

    private UpdateHandler(MainActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * Set a valid handler instance in order to operate with it
     * @param libraryBoth - A certain StateListener instance
     */
    public static void setHandler(StateListener libraryBoth) {
        handler = libraryBoth;
    }

    /**
     * Delegate the method invocation to the library side in order to start the update
     */
    public static void doStartUpdate() {
        Logger.logWithException(1, "doStartUpdate", null);
        handler.startUpdate(device);
    }

    /**
     * Delegate the method invocation to the library side in order to open the info url
     */
    public static void doOpenInfoUrl() {
        Logger.logWithException(1, "doOpenInfoUrl", null);
        handler.openInfoUrl(device);
    }

    @Override
    public void onUpdateBegin(ProductType deviceType, UpdateStatus result) {
        device = deviceType;
        Logger.logWithException(2, "onUpdateBegin called on class UpdateHandler " +
                "- " + result, null);
        // A non-OK status shows an alert on the top activity's UI thread, and the app closes only
        // once the user confirms it; with OK the app closes at once.
        if (result != UpdateStatus.OK) {
            AppUtils.getTopActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogs.showAlert(R.string.err_wrong_update_url, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppState.INSTANCE.currentStep = FlowStep.LOGGING_OFF;
                            AppFlowController.INSTANCE.closeApp(UiEvent.UPDATE_HANDLER_ON_UPDATE_BEGIN);
                        }
                    }, false);
                }
            });
        } else {
            AppState.INSTANCE.currentStep = FlowStep.LOGGING_OFF;
            AppFlowController.INSTANCE.closeApp(UiEvent.UPDATE_HANDLER_ON_UPDATE_BEGIN);
        }
    }

    /**
     * Only the first call builds the instance; later calls swap in the given activity, which
     * onUpdateInformationAvailable uses to open screens.
     */
    public static UpdateHandler getInstance(MainActivity mainActivity) {
        if (instance == null) {
            instance = new UpdateHandler(mainActivity);
        } else {
            instance.activity = mainActivity;
        }
        return instance;
    }

    @Override
    public void onOpenInfoUrlEnd(ProductType deviceType, UpdateStatus result) {
        device = deviceType;
        Logger.logWithException(2, "onOpenInfoUrlEnd called on class " +
                "UpdateHandler", null);
        // The app closes here whatever the result value is.
        AppState.INSTANCE.currentStep = FlowStep.LOGGING_OFF;
        AppFlowController.INSTANCE.closeApp(UiEvent.UPDATE_HANDLER_ON_OPEN_INFO_URL_END);

    }

    @Override
    public void onUpdateInformationAvailable(ProductType deviceType, AstStatus result, String updateUrl, String infoUrl, UpdaterType type, int expires) {
        device = deviceType;
        Logger.logWithException(2, "onUpdateInformationAvailable called on " +
                "class UpdateHandler", null);
        // The same bundle is either queued in savedStates or handed to an update screen, with
        // expires stored as seconds under EXPIRES_IN_SECONDS.
        Bundle intentBundle = new Bundle();
        intentBundle.putString("DEVICE", deviceType.name());
        intentBundle.putString("STATUS", result.name());
        intentBundle.putString("UPDATE_URL", updateUrl);
        intentBundle.putString("INFO_URL", infoUrl);
        intentBundle.putString("UPDATE_TYPE", type.name());
        intentBundle.putInt("EXPIRES_IN_SECONDS", expires);
        // Under the both certificate policy a MIDENTITY update is never queued and is shown at
        // once; for other devices the rule matches the else branch.
        if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both) {
            // The bundle is queued only when the update is not necessary and either a web view is
            // in use or the app is busy; for example, UPDATE_NECESSARY always skips the queue even
            // while busy is true.
            if (result != AstStatus.UPDATE_NECESSARY && (ConfigHolder.INSTANCE.useWebView ||
                    AppState.INSTANCE.busy) && deviceType != ProductType.MIDENTITY) {
                AppState.INSTANCE.savedStates.add(intentBundle);
            } else {
                // VIRTUALDEVICE goes to the main activity's update view. Every other type starts
                // HardwareUpdateActivity with the bundle under BUNDLE and request code 31, so
                // Android returns the result to the activity's onActivityResult.
                if (deviceType == ProductType.VIRTUALDEVICE) {
                    activity.openUpdate(intentBundle);
                } else {
                    Intent intent = new Intent(activity, HardwareUpdateActivity.class);
                    intent.putExtra("BUNDLE", intentBundle);
                    activity.startActivityForResult(intent, 31);
                }
            }
        } else {
            // Same rule without the device check: under other policies a non-necessary update for
            // any device is queued while a web view is used or the app is busy.
            if (result != AstStatus.UPDATE_NECESSARY && (ConfigHolder.INSTANCE.useWebView ||
                    AppState.INSTANCE.busy)) {
                AppState.INSTANCE.savedStates.add(intentBundle);
            } else {
                if (deviceType == ProductType.VIRTUALDEVICE) {
                    activity.openUpdate(intentBundle);
                } else {
                    Intent intent = new Intent(activity, HardwareUpdateActivity.class);
                    intent.putExtra("BUNDLE", intentBundle);
                    activity.startActivityForResult(intent, 31);
                }
            }
        }
    }
}
