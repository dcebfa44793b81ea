/*
 * Reads the "KS.DeviceName" property for either the virtual device or the hardware and moves the
 * UI on from the result. requestProperty sets the in-progress flag and asks the bridge for a
 * property request. onGetPropertyBegin, on an OK status, asks for the name itself.
 * onGetPropertyEnd hands a missing property to the set-property handler, or else stores the value
 * in the shared AppState as the software or the hardware name, chosen by product type. The class
 * is a process-wide singleton that shares AppState and ConfigHolder with the other property
 * handlers.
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
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class PropertyHandlerBoth extends PropertyHandler implements DialogInterface.OnClickListener {
    /**
     * Single shared handler, created by the first getInstance call and never replaced afterwards.
     */
    private static PropertyHandlerBoth instance;

    private BrowserHost propertyManager;
    private MainActivity activity;
    private AppState appState = AppState.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private PropertyHandlerBoth(MainActivity activity, BrowserHost propertyManager) {
        this.propertyManager = propertyManager;
        this.activity = activity;
    }

    /**
     * Only the first call's activity and bridge are kept; later calls get the existing instance,
     * and their arguments are ignored.
     */
    public static PropertyHandlerBoth getInstance(MainActivity activity, BrowserHost propertyManager) {
        if (instance == null) {
            instance = new PropertyHandlerBoth(activity, propertyManager);
        }
        return instance;
    }

    /**
     * True when the activity at index pos of the shared activity stack has the simple class name
     * WebViewActivity or MessageSignActivity; the match is by name, so a subclass with another
     * name does not count.
     */
    private boolean isSpecialActivity(int pos) {
        return appState.activityStack.get(pos).getClass().getSimpleName().equals("WebViewActivity")
                   || appState.activityStack.get(pos).getClass().getSimpleName().equals("MessageSignActivity")
                   || appState.activityStack.get(pos).getClass().getSimpleName().equals("WebViewActivity");
    }



    /**
     * After getting a property this method is called with information
     * about the property.
     */
    @Override
    public final void onGetPropertyEnd(
            ProductType connectionType, AstStatus status, byte[] depend, AsnType prop, int usages,
            int lifeTime) {
        // Records which product this callback concerns in the inherited connection field, the same
        // field that requestProperty sets.
        connection = connectionType;
        Logger.logWithException(2, "onGetPropertyEnd called on class PropertyHandlerBoth", null);
        // The product and status names are read before the try below, so a null product or null
        // status throws out of the callback instead of being caught there.
        StringBuilder sb = new StringBuilder();
        sb.append(connectionType.name());
        sb.append(", ");
        sb.append(status.name());
        Logger.logWithException(2, sb.toString(), null);
        // Any exception in here is logged and the connecting dialog is dismissed.
        try {
            // wenn das Property nicht existiert ("PROPERTY_NOT_EXISTS") wird eines gesetzt...
            if (status == AstStatus.PROPERTY_NOT_EXISTS) {
                // einen KS.DeviceName setzen
                HandlerRegistry.getInstance().getSetPropertyHandler().requestSetProperty(connectionType);

            } else // Property wurde gefunden...
            {
                // Found branch: the top activity becomes visible again, offline mode is switched
                // on, and the in-progress flag set by requestProperty is cleared.
                AppUtils.getTopActivity().setVisible(true);
                appState.offlineMode = true; // Offlinemode aktiv
                appState.loginInProgress = false;
                // GENAU für welche Instanz ist nun der Getter ausgeführt worden?
                if (connectionType == ProductType.VIRTUALDEVICE) // KS.DeviceName
                {
                    // The raw value bytes become the software name, decoded with the platform
                    // default charset.
                    appState.softwareName = new String(depend); // KS.DeviceName (SW)
                    // wenn das About Fenster noch zu sehen ist den Namen von
                    // dort auch gleich setzen...
                    String name = AppUtils.getTopActivity().getClass().getSimpleName();
                    // If the About screen is on top, its name label is refreshed in place, and no
                    // navigation happens.
                    if (name.equals("AboutActivity")) {
                        // KS.DeviceName hier setzen
                        AppUtils.setViewText(AppUtils.getTopActivity(),
                                R.id.dlg_about_device_name, appState.softwareName);
                        // bei Login auf beiden Geräten und LocalPinVerification auch den
                        // KS.DeviceName der HW auslesen
                        if (appState.loginState == LoginState.LOGGED_IN_BOTH && config.useDeviceNameHardware)
                            requestProperty(ProductType.MIDENTITY); // KS.DeviceName auf HW!
                        else {
                            // Reached unless the login state is LOGGED_IN_BOTH and
                            // useDeviceNameHardware is set; in that case the dialog stays open
                            // while the hardware name is requested, and the hardware branch below
                            // dismisses it.
                            ProgressDialogs.dismissConnectingDialog();
                        }
                    } else {
                        ProgressDialogs.dismissConnectingDialog();
                        // When the web view is configured, no start screen is opened; otherwise
                        // the default login page chooses between the message-sign screen and the
                        // QR login screen.
                        if (!config.useWebView) {
                            // loading MessageSignActivity
                            if (AppUtils.getDefaultLoginPage().equals(
                                    AppUtils.getTopActivity().getString(
                                            R.string.menu_message_sign))) {
                                // The screen is started only if no activity of that name is
                                // already tracked, so repeated callbacks do not stack duplicates.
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
                } else // wurde die Namensanfrage auf HW (KS.DeviceName) gesendet?
                {
                    // Every product type other than VIRTUALDEVICE lands here, and its value is
                    // treated as the hardware device name.
                    ProgressDialogs.dismissConnectingDialog();
                    appState.hardwareDeviceName = new String(depend);
                    // wenn das About Fenster noch zu sehen ist den Namen von dort auch gleich
                    // setzen...
                    String name = AppUtils.getTopActivity().getClass().getSimpleName();
                    if (name.equals("AboutActivity")) {
                        // KS.DeviceName hier setzen
                        AppUtils.setViewText(AppUtils.getTopActivity(),
                                R.id.dlg_about_hardware_device_name, appState.hardwareDeviceName);
                    } else {
                        // von oben bis zur ersten Web-/MessageSign-Activity schließen,
                        // activityStack.get(0) bleibt erhalten
                        for (int i = appState.activityStack.size() - 1; i > 0; i--) {
                            // Walks the stack from the top down to index 1, finishing each
                            // ordinary activity. The first WebView or MessageSign activity sets i
                            // to 0, which ends the loop, and index 0 is never touched. Example:
                            // for the stack [Main, WebView, A, B], B and then A are finished, and
                            // the walk stops at index 1.
                            if (isSpecialActivity(i) == false) {
                                appState.activityStack.get(i).finish();
                                // If the removal shrinks the stack, walking downward keeps the
                                // indices still to be visited pointing at the same entries.
                                AppUtils.removeActivity(appState.activityStack.get(i));
                            } else { i = 0; }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure inside the try, such as null value bytes, is logged at level 3, and the
            // connecting dialog is still dismissed so it does not stay up.
            Logger.logWithException(3, "get property end failed BOTH.", e);
            ProgressDialogs.dismissConnectingDialog();
        }
    }

    @Override
    public final void onGetPropertyBegin(ProductType technology, AstStatus isDefaultApp) {
        // On OK, the device-owned name is asked for on the same connection. On INVALID_STATE, the
        // flow step records a cancelled name read and the dialog closes. Any other status changes
        // nothing and leaves the dialog open.
        connection = technology;
        Logger.logWithException(2, "onGetPropertyBegin called on class GetPropertyHandlerBoth", null);
        StringBuilder sb = new StringBuilder();
        sb.append(technology.name());
        sb.append(", ");
        sb.append(isDefaultApp.name());
        Logger.logWithException(2, sb.toString(), null);
        if (isDefaultApp == AstStatus.OK) {
            Logger.logWithException(1, "doGetProperty", null);
            propertyManager.doGetProperty(connection, "KS.DeviceName", OwnerType.OWNER_DEVICE);
        } else if (isDefaultApp == AstStatus.INVALID_STATE) {
            // VIRTUALDEVICE marks the software name read as cancelled; every other product type
            // marks the hardware name read instead.
            if (technology == ProductType.VIRTUALDEVICE)
                appState.currentStep = FlowStep.SOFTWARE_DEVICE_NAME_CANCELLED;
            else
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
        // Starts the flow. loginInProgress is set before the bridge call and is cleared only in
        // the found branch of onGetPropertyEnd; on PROPERTY_NOT_EXISTS it stays set while the
        // set-property handler takes over.
        Logger.logWithException(1, "doGetPropertyRequest", null);
        this.connection = connection;
        appState.loginInProgress = true;
        propertyManager.doGetPropertyRequest(connection);
    }
}
