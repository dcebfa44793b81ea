/*
 * Reads the "KS.DeviceName" property and treats every result as the hardware device name kept in
 * the shared AppState. requestProperty sets the in-progress flag and asks the bridge for a
 * property request. onGetPropertyBegin asks for the name on an OK status. onGetPropertyEnd either
 * hands a missing property to the set-property handler, or records the value and opens the
 * configured start screen. The class is a singleton sharing AppState and ConfigHolder with its
 * sibling handlers.
 */
package com.selrira.midapp.astdemo.property.handler;

import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.OwnerType;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class PropertyHandlerHW extends PropertyHandler implements DialogInterface.OnClickListener {
    /**
     * Single shared handler, created by the first getInstance call and never replaced afterwards.
     */
    private static PropertyHandlerHW instance;

    private BrowserHost propertyManager;
    private MainActivity activity;
    private AppState appState = AppState.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private PropertyHandlerHW(MainActivity activity, BrowserHost propertyManager) {
        this.propertyManager = propertyManager;
        this.activity = activity;
    }

    /**
     * Only the first call's activity and bridge are kept; later arguments are ignored.
     */
    public static PropertyHandlerHW getInstance(MainActivity activity, BrowserHost propertyManager) {
        if (instance == null) {
            instance = new PropertyHandlerHW(activity, propertyManager);
        }
        return instance;
    }



    /**
     * After getting a property this method is called with information
     * about the property.
     */
    @Override
    public final void onGetPropertyEnd(
            ProductType connectionType, AstStatus status, byte[] propId, AsnType prop, int usages,
            int lifeTime) {
        // Records the product in the inherited connection field, as requestProperty does.
        connection = connectionType;
        Logger.logWithException(2, "onGetPropertyEnd called on class PropertyHandlerHW", null);
        // The status name is read before the try, so a null status throws out of the callback
        // uncaught.
        Logger.logWithException(2, status.name(), null);
        try {
            // wenn das Property nicht existiert ("PROPERTY_NOT_EXISTS") wird eines gesetzt...
            if (status == AstStatus.PROPERTY_NOT_EXISTS) {
                // einen KS.DeviceName setzen
                HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(connectionType);
            } else // Property wurde gefunden...
            {
                // Found branch: the flag set by requestProperty is cleared, the activity is shown,
                // and offline mode is enabled; the dialog is dismissed at once because no
                // follow-up read is started here.
                appState.loginInProgress = false;
                AppUtils.getTopActivity().setVisible(true);
                appState.offlineMode = true; // Offlinemode aktiv
                ProgressDialogs.dismissConnectingDialog();
                // KS.DeviceName der HW
                appState.hardwareDeviceName = new String(propId);
                // wenn das About Fenster noch zu sehen ist den Namen von dort auch gleich
                // setzen...
                String name =
                        AppUtils.getTopActivity().getClass().getSimpleName();
                // On the About screen, the value goes into dlg_about_device_name, the same label
                // id the software handler fills.
                if (name.equals("AboutActivity")) {
                    // KS.DeviceName hier setzen
                    AppUtils.setViewText(AppUtils.getTopActivity(),
                            R.id.dlg_about_device_name, appState.hardwareDeviceName);
                } else if (!config.useWebView) {
                    // loading MessageSignActivity
                    if (AppUtils.getDefaultLoginPage().equals(
                                AppUtils.getTopActivity().getString(R.string.menu_message_sign))) {
                        // A start screen is opened only when none of that name is already tracked,
                        // so repeated results add no duplicates.
                        if (AppUtils.findActivityByName("MessageSignActivity") == null)
                            AppFlowController.INSTANCE.startActivityOfClass(
                                    AppUtils.getTopActivity(), MessageSignActivity.class);
                    } else // loading QrLoginActivity
                        {
                            if (AppUtils.findActivityByName("QrLoginActivity") == null)
                                AppFlowController.INSTANCE.startActivityOfClass(
                                        AppUtils.getTopActivity(), QrLoginActivity.class);
                        }
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the dialog is closed only if the dismiss call above ran
            // before the exception.
            Logger.logWithException(3, "get property end failed HW.", e);
        }
    }

    @Override
    public final void onGetPropertyBegin(ProductType technology, AstStatus isDefaultApp) {
        connection = technology;
        Logger.logWithException(2, "onGetPropertyBegin called on class GetPropertyHandlerHW", null);
        Logger.logWithException(2, isDefaultApp.name(), null);
        // On OK, the device-owned name is asked for. On INVALID_STATE, a cancelled hardware name
        // read is always recorded, whatever the product, and the dialog closes. Other statuses
        // change nothing.
        if (isDefaultApp == AstStatus.OK) {
            Logger.logWithException(1, "doGetProperty", null);
            propertyManager.doGetProperty(connection, "KS.DeviceName", OwnerType.OWNER_DEVICE);
        } else if (isDefaultApp == AstStatus.INVALID_STATE) {
            appState.currentStep = FlowStep.HARDWARE_DEVICE_NAME_CANCELLED;
            ProgressDialogs.dismissConnectingDialog();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        throw null;
    }

    /**
     * Makes a property request.
     */
    @Override
    public final void requestProperty(ProductType connection) {
        // Sets loginInProgress before the bridge call; only the found branch of onGetPropertyEnd
        // clears it again.
        Logger.logWithException(1, "doGetPropertyRequest", null);
        this.connection = connection;
        appState.loginInProgress = true;
        propertyManager.doGetPropertyRequest(connection);
    }
}
