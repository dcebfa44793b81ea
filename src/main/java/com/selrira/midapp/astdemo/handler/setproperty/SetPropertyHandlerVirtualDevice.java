/*
 * Sets properties on a virtual device through the SDK, with appState.pin selecting the mode.
 * "qrcode" sends a QR nonce, "pushNotification" sends a push token, and any other value handles
 * the device name. requestSetProperty records the product in connection, marks a login in progress
 * and asks the SDK to start. onSetPropertyBegin then writes the mode's property through
 * setProperty or opens the device-name screen. onSetPropertyEnd clears the progress state, resets
 * the mode and reports the result. Alerts that use this object as their listener lead to onClick,
 * which branches on the lastResult saved at the end step.
 */
package com.selrira.midapp.astdemo.handler.setproperty;

import android.content.DialogInterface;
import android.content.Intent;

import app.bridge.BrowserHost;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.AttributeFlags;
import app.bridge.model.OwnerType;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.devicename.DeviceNameActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class SetPropertyHandlerVirtualDevice extends SetPropertyHandlerBase implements DialogInterface.OnClickListener
{
    private AppState appState = AppState.INSTANCE;
    /**
     * Read only for usePushNotification, after a successful device-name change.
     */
    private ConfigHolder config = ConfigHolder.INSTANCE;

    private MainActivity activity;
    /**
     * Set in onSetPropertyEnd before any alert, so onClick sees the status of the dialog being
     * closed.
     */
    private AstStatus lastResult;
    private BrowserHost sdk;

    private static SetPropertyHandlerVirtualDevice instance;

    private SetPropertyHandlerVirtualDevice(MainActivity activity, BrowserHost sdk)
    {
        this.sdk = sdk;
        this.activity = activity;
    }

    /**
     * Lazy singleton. The sdk from the first call is kept, and later calls take the activity
     * passed in. The null check is not synchronized.
     */
    public static SetPropertyHandlerVirtualDevice getInstance(MainActivity activity, BrowserHost sdk)
    {
        if (instance == null)
        {
            instance = new SetPropertyHandlerVirtualDevice(activity, sdk);
        }
        else
        {
            instance.activity = activity;
        }
        return instance;
    }

    @Override
    public final void requestSetProperty(ProductType product) {
        Logger.logWithException(1, "doSetPropertyRequest", null);
        // Stored for setProperty, which sends every property to this product.
        connection = product;
        // Stays true until onSetPropertyEnd clears it.
        appState.loginInProgress = true;
        sdk.doSetPropertyRequest(product);
    }

    @Override
    public final void onSetPropertyBegin(ProductType product, AstStatus result) {
        connection = product;
        Logger.logWithException(2, "onSetPropertyBegin called on class SetPropertyHandlerVD", null);
        Logger.logWithException(2, result.name(), null);

        // Any exception in the mode handling is logged and swallowed, so the SDK callback always
        // returns.
        try {
            //QR login
			if (appState.pin.equals("qrcode")) {
				// Only an OK begin sends the nonce, which is taken from appState.puk. Other
				// results do nothing in QR mode.
				if (result == AstStatus.OK) {
					Logger.logWithException(1, "QR-Mode", null);
					setProperty("KS.qrcodeNonce", appState.puk);
				}
            }
            //push notification token
			else if (appState.pin.equals("pushNotification") && appState.googleServicesAvailable)
			{
                // The "GCM:" prefix applies with Google services, and "HPK:" applies otherwise
                // with Huawei services. If neither is available, a
                // "pushNotification" pin falls through to device-name mode.
                Logger.logWithException(1, "PN-Mode: GCM:" + appState.newPin, null);
				if (result == AstStatus.OK)
				{
					// With a newPin of "abc", the stored token is "GCM:abc". Google is checked
					// first, so it wins when both services are available.
					setProperty("KS.pushNotificationToken", "GCM:" + appState.newPin);
				}
			}
            else if (appState.pin.equals("pushNotification") && appState.huaweiServicesAvailable)
            {
                Logger.logWithException(1, "PN-Mode: HPK:" + appState.newPin, null);
                if (result == AstStatus.OK)
                {
                    setProperty("KS.pushNotificationToken", "HPK:" + appState.newPin);
                }
            }
			else {
				Logger.logWithException(1, "DN-Mode", null);
                // Device-name mode acts only on OK. Other begin results leave the screens as they
                // are.
                if (result == AstStatus.OK) 
                {
                    //re-enable an open device name screen, otherwise open a new one
                    if (AppUtils.findActivityByName("DeviceNameActivity") != null) 
                    {
	                    AppUtils.findActivityByName("DeviceNameActivity").findViewById(R.id.btn_init_device_name).setEnabled(true);
	                } 
                    else 
                    {                
						// A WebViewActivity on top stays open. Any other top activity is finished
						// and removed from activityStack before the device-name screen starts.
						if (!AppUtils.getTopActivity().getClass().getSimpleName().equals("WebViewActivity")) 
                        {
							AppUtils.getTopActivity().finish();
							appState.activityStack.remove(AppUtils.getTopActivity());
						}
                        // Started from the stored activity, for a result, with request code 19.
                        activity.startActivityForResult(new Intent(activity, DeviceNameActivity.class), 19);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWithException(3, "set property begin failed SW.", e);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        appState.busy = false;

        // cases are AstStatus ordinals
        switch (lastResult.ordinal()) {
            // Ordinal 0 switches to offline mode and replaces the top screen with the default
            // login page. A default page other than message sign or QR login opens nothing.
            case 0:
                appState.offlineMode = true;
                String defaultPage = AppUtils.getDefaultLoginPage();
                AppUtils.getTopActivity().finish();
                if (defaultPage.equals(activity.getString(R.string.menu_message_sign))) {
                    activity.openMessageSign();
                } else if (defaultPage.equals(activity.getString(R.string.menu_qr_login))) {
                    activity.openQrLogin();
                }
                break;
            
            case 39:
            	AppFlowController.INSTANCE.restartApp();
                break;
            
            // These statuses lead to a retry: queued saved states run first, and with an empty
            // queue the set-property request starts again for the virtual device. Example: ordinal
            // 21 shows the device name input error, and its click restarts the request when
            // nothing is queued.
            case 21:
            case 22:
            case 25:
                if (!appState.savedStates.isEmpty())
                {
                    AppFlowController.INSTANCE.runQueue();
                }
                else
                {
                    requestSetProperty(ProductType.VIRTUALDEVICE);
                }
                break;
            
            default:
                // Any other status only clears busy and leaves the screen as it is.
                return;
        }
    }

    @Override
    public final void onSetPropertyEnd(ProductType product, AstStatus result, int severity,
            int detail) {

        connection = product;
        Logger.logWithException(2, "onSetPropertyEnd called on class SetPropertyHandlerVD", null);
        Logger.logWithException(2, result.name(), null);
        lastResult = result;
        // Cleared for every result, before the mode checks.
        appState.loginInProgress = false;
        ProgressDialogs.dismissConnectingDialog();

        try {
			// qr login
			if (appState.pin.equals("qrcode")) {
				Logger.logWithException(1, "QR-Mode finished", null);
				// Resetting pin here makes the next begin callback fall into device-name mode
				// unless the mode is set again.
				appState.pin = "";
				// The NEGATIVE and OK branches need an open QrLoginActivity. Any result other than
				// the three handled here shows nothing.
				if (result == AstStatus.NEGATIVE) {
                    AlertDialogs.showAlert(R.string.err_wrong_qr_code, 
                            ((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).retryPreviewListener, false);
				} else if (result == AstStatus.OK) {
                    ((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).showScannedView();
			    } else if (result == AstStatus.NOT_REACHABLE) {
                    AlertDialogs.showAlert(R.string.err_ssms_connection_lost,
                            new ConnectionLostListener(this), false);
			    }
			} 
            else if (appState.pin.equals("pushNotification"))
            {
				Logger.logWithException(1, "PN-Mode finished", null);
				appState.pin = "";
                // Called with every result in push mode, and only NOT_REACHABLE also shows an
                // alert.
                AppFlowController.INSTANCE.removeRegistrationId(result);
                    
				if (result == AstStatus.NOT_REACHABLE) 
                {	                    
                    AlertDialogs.showAlert(R.string.err_ssms_connection_lost,
                            new ConnectionLostListener(this), false);
                }
		    } 
            else 
            {
                // Starts as the connection-lost text, which ordinal 39 keeps because its case sets
                // nothing.
                int error = R.string.err_ssms_connection_lost;
                if (result.name().equals("OK")) 
                {
                    appState.currentStep = FlowStep.LOGGED_IN;
                    
                    // Push registration starts only after the device name is set successfully and
                    // the config enables it.
                    if(config.usePushNotification)
                    {
                        AppFlowController.INSTANCE.registerPushNotification();
                    }
                    // The activation code becomes the stored software name.
                    appState.softwareName = appState.activationCode;
                    AlertDialogs.showMessageResource(R.string.device_name_changed, this, false);                    
			    } 
                else 
                {
                    // A failure marks the flow step before the alert. Ordinal 22 shows the length
                    // error, and unlisted ordinals show err_wrong_device_name.
                    appState.currentStep = FlowStep.SOFTWARE_DEVICE_NAME_FAILED;
                    // cases are AstStatus ordinals
                    switch (result.ordinal())
                    {
                        case 21:
                            error = R.string.err_device_name_input;
                            break;
                        
                        case 22:
                            error = R.string.err_device_name_length;
                            break;
                        
                        case 39:
                            break;
                        
                        default:
                            error = R.string.err_wrong_device_name;
                            break;
                    }

                    AlertDialogs.showAlert(error, this, false);
                }
		    }

        } 
        catch (Exception e) 
        {
            Logger.logWithException(3, "set property end failed SW.", e);
        }
    }

    @Override
    public final void setProperty(String key, String value) {
        Logger.logWithException(1, "doSetProperty", null);
        // Only KS.DeviceName gets uniqueToUserFlag. Every other key, such as KS.qrcodeNonce, is
        // sent with flags set to 0.
        int attrFlags = 0;
        if (key.equals("KS.DeviceName")) {
            attrFlags = AttributeFlags.uniqueToUserFlag;
        }
        // The value is encoded with the platform default charset and sent to the product held in
        // connection, which the latest request or callback set.
        sdk.doSetProperty(connection, key, value.getBytes(), AsnType.UTF8STRING,
                OwnerType.OWNER_DEVICE, 10, attrFlags);
    }
}
