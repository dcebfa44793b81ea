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
 * Base for reactivation handlers. Every callback is a final no-op, so subclasses can only supply
 * reActivate and onReActivationEnd. Set-property and session events reaching a reactivation
 * handler are dropped.
 */
public abstract class AbstractReActivationHandler extends BaseCallback 
{

    @Override
    public final Object readProperty(ConfigKey key)
    {
        // Returns null for every key, so no configuration is supplied through this handler.
        return null;
    }
    
    @Override
    public final void onIdle()
    {

    }
    
    @Override
    public final void onProgress(int progressValue)
    {

    }
    
    @Override
    public final void onAction(SmartCardStatus status)
    {

    }
    
    @Override
    public final void onMessage(ClientType source, DeviceProperty key, Object value)
    {

    }
    
    @Override
    public final void onSession(ProductType product)
    {

    }
    
    @Override
    public final void onSessionCode(ProductType product, int code)
    {

    }

    @Override
    public final void onSessionProgress(ProductType product, int code, int display)
    {

    }
    
    @Override
    public final void onSessionError(ProductType product, ConnectionState ecode)
    {

    }
   
    @Override
    public final void onSessionInfo(ProductType product, PinEvent ecode)
    {

    }
    
    @Override
    public final void onSessionResult(ProductType product, AstStatus result)
    {

    }
    
    @Override
    public final void onSessionResultCode(ProductType product, AstStatus result, int detail)
    {

    }
    
    /**
     * Final here, so a reactivation handler can never react to the end of a set-property session.
     */
    @Override
    public final void onSetPropertyEnd(ProductType product, AstStatus result, int code, int detail)
    {

    }

    @Override
    public final void onSessionDetail(ProductType product, AstStatus result, String code, String detail, int severity, int display)
    {

    }

    @Override
    public final void onSessionData(ProductType product, AstStatus result, byte[] data, AsnType type, int count, int detail)
    {

    }

    @Override
    public final void onSessionValue(ProductType product, String target, ConfirmationType result)
    {

    }
    
    @Override
    public final void onSessionNotice(ProductType product, String msg, Severity severity)
    {

    }

    @Override
    public final void onSessionList(ProductType product, List<String> list)
    {

    }
 
    @Override
    public final void onSessionBytes(ProductType product, byte[] bytes)
    {

    }
    
    @Override
    public final void onResultCode(AstStatus result, int severity)
    {

    }
    
    @Override
    public final void onResultList(AstStatus result, List<String> list)
    {

    }

    @Override
    public final void onNamedValue(String value, SecurityError error)
    {

    }

    /**
     * Subclasses start reactivation here with the activation code and both PIN entries.
     */
    public abstract void reActivate(String activationcode, String pin1, String pin2);

    @Override
    public final void onStop()
    {

    }

    @Override
    public final void onSessionClosed(ProductType product)
    {

    }

    @Override
    public final void onSessionClosedCode(ProductType product, int code)
    {

    }

    @Override
    public final void onSessionClosedError(ProductType product, ConnectionState ecode)
    {

    }

    @Override
    public final void onSessionClosedResult(ProductType product, AstStatus result)
    {

    }

    @Override
    public final void onSessionClosedResultCode(ProductType product, AstStatus result, int detail)
    {

    }

    @Override
    public final void onResultListClosed(AstStatus result, List<String> list)
    {

    }

    @Override
    public final void onSessionCancel(ProductType product, AstStatus result)
    {

    }

    /**
     * The only result callback subclasses handle; its outcome decides which dialog and follow-up
     * step run.
     */
    @Override
    public abstract void onReActivationEnd(AstStatus result);

    @Override
    public final void onReset()
    {

    }

    @Override
    public final void onSessionReset(ProductType product, AstStatus result)
    {

    }
    
    @Override
    public final void onSetPropertyBegin(ProductType product, AstStatus result)
    {

    }

    @Override
    public final void onResultBegin(AstStatus result)
    {

    }

    @Override
    public final void onFinish()
    {

    }

    @Override
    public final void onResultFinish(AstStatus result)
    {

    }

    @Override
    public final void onDestroy()
    {

    }

    @Override
    public final void onResultDestroy(AstStatus result)
    {

    }
    
}
