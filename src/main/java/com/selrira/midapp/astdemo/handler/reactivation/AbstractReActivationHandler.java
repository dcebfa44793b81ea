/*
 * Pins every SDK callback inherited from BaseCallback to a final no-op, so subclasses supply only
 * reActivate and onReActivationEnd. A concrete handler sends a reactivation request through
 * reActivate and gets the outcome only through onReActivationEnd. Every other event that reaches a
 * subclass instance is swallowed here. getAppConfigParameter answers every key with null, so a
 * reactivation handler provides no configuration.
 */
package com.selrira.midapp.astdemo.handler.reactivation;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * The class is abstract and every other callback is final, so subclasses cannot react to PIN,
 * login, property, transaction or device events while registered as the callback.
 */
public abstract class AbstractReActivationHandler extends BaseCallback 
{

    /**
     * Returns null for every key, so no configuration value ever comes from a reactivation
     * handler.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey key)
    {
        return null;
    }
    
    @Override
    public final void onPinUnblockBegin()
    {

    }
    
    @Override
    public final void appExit(int progressValue)
    {

    }
    
    @Override
    public final void onTransportPinBegin(SmartCardStatus status)
    {

    }
    
    @Override
    public final void onInformationAvailable(ClientType source, DeviceProperty key, Object value)
    {

    }
    
    @Override
    public final void onActivationBegin(ProductType product)
    {

    }
    
    @Override
    public final void onReport(ProductType product, int code)
    {

    }

    @Override
    public final void onAlert(ProductType product, int code, int display)
    {

    }
    
    @Override
    public final void onServerConnection(ProductType product, ConnectionState ecode)
    {

    }
   
    @Override
    public final void onPinRequiredBegin(ProductType product, PinEvent ecode)
    {

    }
    
    @Override
    public final void onPinChangeBegin(ProductType product, AstStatus result)
    {

    }
    
    @Override
    public final void onPinChangeEnd(ProductType product, AstStatus result, int detail)
    {

    }
    
    @Override
    public final void onSetPropertyEnd(ProductType product, AstStatus result, int code, int detail)
    {

    }

    /**
     * The method is final, so every subclass discards login results along with their severity and
     * display codes.
     */
    @Override
    public final void onLoginEnd(ProductType product, AstStatus result, String code, String detail, int severity, int display)
    {

    }

    @Override
    public final void onGetPropertyEnd(ProductType product, AstStatus result, byte[] data, AsnType type, int count, int detail)
    {

    }

    @Override
    public final void onTransactionBegin(ProductType product, String target, ConfirmationType result)
    {

    }
    
    /**
     * SDK messages meant for display are dropped rather than shown, so any status text during
     * reactivation has to come from onReActivationEnd.
     */
    @Override
    public final void onDisplayMessage(ProductType product, String msg, Severity severity)
    {

    }

    @Override
    public final void onLoginBegin(ProductType product, List<String> list)
    {

    }
 
    @Override
    public final void onCertificateDataAvailable(ProductType product, byte[] bytes)
    {

    }
    
    @Override
    public final void onPinUnblockEnd(AstStatus result, int severity)
    {

    }
    
    @Override
    public final void onDeactivateEnd(AstStatus result, List<String> list)
    {

    }

    @Override
    public final void onUrlBlocked(String value, SecurityError error)
    {

    }

    /**
     * New entry point, not a BaseCallback override. Subclasses start the SDK reactivation with the
     * activation code and the two PIN entries, and the outcome arrives later through
     * onReActivationEnd.
     */
    public abstract void reActivate(String activationcode, String pin1, String pin2);

    /**
     * Busy begin and busy end are both ignored, so a subclass cannot track the SDK's busy state
     * through these callbacks.
     */
    @Override
    public final void onBusyBegin()
    {

    }

    @Override
    public final void onTransactionBlockEnd(ProductType product)
    {

    }

    @Override
    public final void onTransactionBlockBegin(ProductType product, int code)
    {

    }

    @Override
    public final void onDeviceConnection(ProductType product, ConnectionState ecode)
    {

    }

    @Override
    public final void onActivationEnd(ProductType product, AstStatus result)
    {

    }

    @Override
    public final void onPinRequiredEnd(ProductType product, AstStatus result, int detail)
    {

    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus result, List<String> list)
    {

    }

    @Override
    public final void onTransactionEnd(ProductType product, AstStatus result)
    {

    }

    /**
     * Redeclared abstract so every concrete reactivation handler must handle the result. It is the
     * only inherited callback in this class left open to override.
     */
    @Override
    public abstract void onReActivationEnd(AstStatus result);

    @Override
    public final void onInfoHardwareTransactionBegin()
    {

    }

    @Override
    public final void onGetPropertyBegin(ProductType product, AstStatus result)
    {

    }
    
    @Override
    public final void onSetPropertyBegin(ProductType product, AstStatus result)
    {

    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus result)
    {

    }

    @Override
    public final void onBusyEnd()
    {

    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus result)
    {

    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin()
    {

    }

    @Override
    public final void onTransportPinEnd(AstStatus result)
    {

    }
    
}
