/*
 * Lazily builds and caches callback handler objects, one per integer key, choosing a
 * virtual-device, hardware or combined variant from the stored mode. The single static instance is
 * made by create from a MainActivity, which supplies the starting mode and the activity passed to
 * each handler built here. setSdk stores a static BrowserHost that is passed along in the same
 * way. Each caching getter checks its own key in the shared map, builds the handler through that
 * class's getInstance on a miss, logs the creation and returns the stored entry. Entries stay in
 * the map across setMode and later create calls until clearHandlers empties it.
 */
package com.selrira.midapp.astdemo.callback;

import app.bridge.BrowserHost;

import com.selrira.midapp.astdemo.activation.ActivationHandler;
import com.selrira.midapp.astdemo.activation.ActivationHandler2;
import com.selrira.midapp.astdemo.activation.ActivationHandlerBoth;
import com.selrira.midapp.astdemo.activation.ActivationHandlerHW;
import com.selrira.midapp.astdemo.changepin.ChangePinHandler;
import com.selrira.midapp.astdemo.changepin.PinChangeHandlerBase;
import com.selrira.midapp.astdemo.changepin.PinChangeHandlerBoth;
import com.selrira.midapp.astdemo.changepin.PinChangeHandlerHw;
import com.selrira.midapp.astdemo.connection.ConnectionHandlerBase;
import com.selrira.midapp.astdemo.connection.ConnectionHandlerBoth;
import com.selrira.midapp.astdemo.connection.ConnectionHandlerHW;
import com.selrira.midapp.astdemo.connection.VirtualDeviceConnectionHandler;
import com.selrira.midapp.astdemo.callback.deactivation.DeactivationHandlerBase;
import com.selrira.midapp.astdemo.callback.deactivation.DeactivationHandler;
import com.selrira.midapp.astdemo.callback.display.DisplayMessageHandlerBase;
import com.selrira.midapp.astdemo.callback.display.DisplayMessageHandlerBoth;
import com.selrira.midapp.astdemo.callback.display.DisplayMessageHandlerHW;
import com.selrira.midapp.astdemo.callback.display.DisplayMessageHandlerVD;
import com.selrira.midapp.astdemo.handler.AlertHandler;
import com.selrira.midapp.astdemo.handler.pin.PinAuthorizationHandler;
import com.selrira.midapp.astdemo.handler.pin.PinAuthorizationHandlerBoth;
import com.selrira.midapp.astdemo.handler.pin.PinAuthorizationHandlerHW;
import com.selrira.midapp.astdemo.handler.pin.PinAuthorizationHandlerVD;
import com.selrira.midapp.astdemo.handler.reactivation.AbstractReActivationHandler;
import com.selrira.midapp.astdemo.handler.reactivation.ReActivationHandlerBoth;
import com.selrira.midapp.astdemo.handler.reactivation.ReActivationHandlerVirtualDevice;
import com.selrira.midapp.astdemo.handler.setproperty.SetPropertyHandlerBase;
import com.selrira.midapp.astdemo.handler.setproperty.SetPropertyHandlerBoth;
import com.selrira.midapp.astdemo.handler.setproperty.SetPropertyHandlerHw;
import com.selrira.midapp.astdemo.handler.setproperty.SetPropertyHandlerVirtualDevice;
import com.selrira.midapp.astdemo.handler2.AbstractTransactionHandler;
import com.selrira.midapp.astdemo.handler2.TransactionHandlerBoth;
import com.selrira.midapp.astdemo.handler2.TransactionHandlerHW;
import com.selrira.midapp.astdemo.handler2.TransactionHandlerVD;
import com.selrira.midapp.astdemo.hardware.HardwareConnectionHandler;
import com.selrira.midapp.astdemo.hardware.HardwareConnectionHandlerBoth;
import com.selrira.midapp.astdemo.hardware.HardwareConnectionHandlerHW;
import com.selrira.midapp.astdemo.initialization.InitializationHandler;
import com.selrira.midapp.astdemo.login.HardwareLoginHandler;
import com.selrira.midapp.astdemo.login.LoginHandlerBase;
import com.selrira.midapp.astdemo.login.LoginHandlerBoth;
import com.selrira.midapp.astdemo.login.VirtualDeviceLoginHandler;
import com.selrira.midapp.astdemo.offline.OfflineHandler;
import com.selrira.midapp.astdemo.pinunblock.PinUnblockHandler;
import com.selrira.midapp.astdemo.pinunblock.PinUnblockHandlerBoth;
import com.selrira.midapp.astdemo.pinunblock.PinUnblockHandlerHW;
import com.selrira.midapp.astdemo.property.handler.PropertyHandler;
import com.selrira.midapp.astdemo.property.handler.PropertyHandlerBoth;
import com.selrira.midapp.astdemo.property.handler.PropertyHandlerHW;
import com.selrira.midapp.astdemo.property.handler.PropertyHandlerVD;
import com.selrira.midapp.astdemo.session.SessionHandler;
import com.selrira.midapp.astdemo.session.SuspendableHandler;
import com.selrira.midapp.astdemo.transportpin.TransportPinHandler;
import com.selrira.midapp.astdemo.transportpin.TransportPinHandlerBoth;
import com.selrira.midapp.astdemo.transportpin.TransportPinHandlerHW;
import com.selrira.midapp.astdemo.webview.BaseWebViewHandler;
import com.selrira.midapp.astdemo.webview.WebViewHandler;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The private constructor makes create the only way to get an instance. Callers then reach it
 * through getInstance or keep the reference create returns.
 */
public class HandlerRegistry{

    // handlers created so far, keyed by callback id
    private Map<Integer, BaseCallback> handlers;
    /**
     * Static, and read each time a handler is built, so a handler built before setSdk receives
     * whatever sdk held then, which is null if setSdk never ran. A later setSdk call does not
     * reach handlers already stored in the map; they keep the value they were built with.
     */
    private static BrowserHost sdk;
    // 1 = virtual device, 2 = hardware, 3 = both
    private int mode;
    /**
     * Assigned only inside create, on its first call, and never reset afterwards, so clearHandlers
     * empties the cache but keeps this registry.
     */
    private static HandlerRegistry instance;
    /**
     * Replaced on each later create call. This registry passes the activity only when a handler is
     * first built, so entries already cached keep the activity they were built with.
     */
    private MainActivity activity;

    /**
     * Returns null until create has run once, so code that runs earlier in startup gets no
     * registry from here.
     */
    public static HandlerRegistry getInstance() {
        return instance;
    }

    /**
     * Reads the mode once from the activity. Later changes to the activity's own mode are not seen
     * here unless setMode is called with the new value.
     */
    private HandlerRegistry(MainActivity activity){
        this.activity = activity;
        this.mode = activity.getMode();
        handlers = new HashMap<Integer, BaseCallback>();
    }

    /**
     * Affects only which class a getter builds on a cache miss. All three variants of a handler
     * share one key, so an entry built under the old mode keeps being returned. For example, with
     * mode 1 a login lookup stores VirtualDeviceLoginHandler at key 16; after setMode(2) the same
     * lookup finds 16 filled and returns it, not HardwareLoginHandler, until clearHandlers runs.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public BaseCallback getAlertHandler(){
        // Each caching getter uses this check-then-put pattern on its own key. If getInstance
        // returned null, null would be stored, the check would fail again and the next call would
        // retry the build.
        if(handlers.get(19) == null){
            Logger.logWithException(1, "created Alert Handler", null);
            handlers.put(19, AlertHandler.getInstance(activity, sdk));
        }
        return  handlers.get(19);
    }

    /**
     * The cast runs on every call. Key 28 is filled only here, with the result of
     * SessionHandler.getInstance.
     */
    public SuspendableHandler getBackgroundHandler(){
        if(handlers.get(28) == null){
            Logger.logWithException(1, "created Background Handler", null);
            handlers.put(28, SessionHandler.getInstance(activity, sdk));
        }
        return (SuspendableHandler) handlers.get(28);
    }

    /**
     * An empty key 14 is filled with the class chosen by the current mode. A mode other than 1, 2
     * or 3 matches no case and reaches the final return null without reading or changing the map.
     */
    public PinChangeHandlerBase getPinChangeHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(14) == null){
                    Logger.logWithException(1, "created Pin Change Handler VD", null);
                    handlers.put(14, ChangePinHandler.getInstance(activity, sdk));
                }
                return (PinChangeHandlerBase) handlers.get(14);
            case 2:
                if(handlers.get(14) == null){
                    Logger.logWithException(1, "created Pin Change Handler HW", null);
                    handlers.put(14, PinChangeHandlerHw.getInstance(activity, sdk));
                }
                return (PinChangeHandlerBase) handlers.get(14);
            case 3:
                if(handlers.get(14) == null){
                    Logger.logWithException(1, "created Pin Change Handler Both", null);
                    handlers.put(14, PinChangeHandlerBoth.getInstance(activity, sdk));
                }
                return (PinChangeHandlerBase) handlers.get(14);
        }
        return null;
    }

    /**
     * Key 20 holds the connection handler. For example, mode 3 with an empty map builds
     * ConnectionHandlerBoth, and later calls return that same entry even after a switch to mode 1
     * or 2.
     */
    public ConnectionHandlerBase getConnectionHandler() {
        switch (mode) {
            case 1:
                if(handlers.get(20) == null){
                    Logger.logWithException(1, "created Connection Handler VD", null);
                    handlers.put(20, VirtualDeviceConnectionHandler.getInstance(activity, sdk));
                }
                return (ConnectionHandlerBase) handlers.get(20);
            case 2:
                if(handlers.get(20) == null){
                    Logger.logWithException(1, "created Connection Handler HW", null);
                    handlers.put(20, ConnectionHandlerHW.getInstance(activity, sdk));
                }
                return (ConnectionHandlerBase) handlers.get(20);
            case 3:
                if(handlers.get(20) == null){
                    Logger.logWithException(1, "created Connection Handler Both", null);
                    handlers.put(20, ConnectionHandlerBoth.getInstance(activity, sdk));
                }
                return (ConnectionHandlerBase) handlers.get(20);
        }
        return null;
    }

    /**
     * Mode-independent: one class fills key 25 whatever the mode, and the result is cast to
     * DeactivationHandlerBase on return.
     */
    public DeactivationHandlerBase getDeactivationHandler(){
        if(handlers.get(25) == null){
            Logger.logWithException(1, "created Deactivation Handler", null);
            handlers.put(25,  DeactivationHandler.getInstance(activity, sdk));
        }
        return (DeactivationHandlerBase) handlers.get(25);
    }

    /**
     * Returns the entry as a plain BaseCallback with no cast, so callers that need a
     * display-specific type do the cast themselves.
     */
    public BaseCallback getDisplayMessageHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(21) == null){
                    Logger.logWithException(1, "created Display Message Handler VD", null);
                    handlers.put(21, DisplayMessageHandlerVD.getInstance(activity, sdk));
                }
                return handlers.get(21);
            case 2:
                if(handlers.get(21) == null){
                    Logger.logWithException(1, "created Display Message Handler HW", null);
                    handlers.put(21, DisplayMessageHandlerHW.getInstance(activity, sdk));
                }
                return handlers.get(21);
            case 3:
                if(handlers.get(21) == null){
                    Logger.logWithException(1, "created Display Message Handler Both", null);
                    handlers.put(21, DisplayMessageHandlerBoth.getInstance(activity, sdk));
                }
                return handlers.get(21);
        }
        return null;
    }

    /**
     * Key 26 holds the get-property handler. Each case returns the same key as a PropertyHandler,
     * so all three classes built here must fit that cast.
     */
    public PropertyHandler getGetPropertyHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(26) == null){
                    Logger.logWithException(1, "created Get Property Handler VD", null);
                    handlers.put(26, PropertyHandlerVD.getInstance(activity, sdk));
                }
                return (PropertyHandler) handlers.get(26);
            case 2:
                if(handlers.get(26) == null){
                    Logger.logWithException(1, "created Get Property Handler HW", null);
                    handlers.put(26, PropertyHandlerHW.getInstance(activity, sdk));
                }
                return (PropertyHandler) handlers.get(26);
            case 3:
                if(handlers.get(26) == null){
                    Logger.logWithException(1, "created Get Property Handler Both", null);
                    handlers.put(26, PropertyHandlerBoth.getInstance(activity, sdk));
                }
                return (PropertyHandler) handlers.get(26);
        }
        return null;
    }

    /**
     * Mode 1 returns null before any map lookup. Even a key-24 entry left from an earlier hardware
     * or combined mode is not returned while mode is 1, though it stays in the map and comes back
     * if the mode returns to 2 or 3.
     */
    public HardwareConnectionHandler getHardwareConnectionHandler(){
        switch (mode) {
            case 1:
                return null;
            case 2:
                if(handlers.get(24) == null){
                    Logger.logWithException(1, "created Hardware Connection Handler HW", null);
                    handlers.put(24, HardwareConnectionHandlerHW.getInstance(activity, sdk));
                }
                return (HardwareConnectionHandler) handlers.get(24);
            case 3:
                if(handlers.get(24) == null){
                    Logger.logWithException(1, "created Hardware Connection Handler Both", null);
                    handlers.put(24, HardwareConnectionHandlerBoth.getInstance(activity, sdk));
                }
                return (HardwareConnectionHandler) handlers.get(24);
        }
        return null;
    }

    /**
     * Mode-independent like the alert, background, deactivation and web view getters: the same
     * class is built for key 18 in every mode.
     */
    public BaseCallback getInitializationHandler(){
        if(handlers.get(18) == null){
            Logger.logWithException(1, "created Initialization Handler", null);
            handlers.put(18, InitializationHandler.getInstance(activity, sdk));
        }
        return handlers.get(18);
    }

    /**
     * Key 16 holds the login handler; every variant is returned cast to LoginHandlerBase.
     */
    public LoginHandlerBase getLoginHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(16) == null){
                    Logger.logWithException(1, "created Login Handler VD", null);
                    handlers.put(16, VirtualDeviceLoginHandler.getInstance(activity, sdk));
                }
                return (LoginHandlerBase) handlers.get(16);
            case 2:
                if(handlers.get(16) == null){
                    Logger.logWithException(1, "created Login Handler HW", null);
                    handlers.put(16, HardwareLoginHandler.getInstance(activity, sdk));
                }
                return (LoginHandlerBase) handlers.get(16);
            case 3:
                if(handlers.get(16) == null){
                    Logger.logWithException(1, "created Login Handler Both", null);
                    handlers.put(16, LoginHandlerBoth.getInstance(activity, sdk));
                }
                return (LoginHandlerBase) handlers.get(16);
        }
        return null;
    }

    /**
     * Not cached: every call goes straight to OfflineHandler.getInstance, so this handler does not
     * depend on mode or the map. clearHandlers does nothing to it.
     */
    public OfflineHandler getSimpleHandler(){
        return OfflineHandler.getInstance(activity, sdk);
    }

    /**
     * Key 22 holds the PIN authorization handler, built from the mode at the first call and reused
     * after that.
     */
    public PinAuthorizationHandler getPinAuthorizationHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(22) == null){
                    Logger.logWithException(1, "created Pin Authorization Handler VD", null);
                    handlers.put(22, PinAuthorizationHandlerVD.getInstance(activity, sdk));
                }
                return (PinAuthorizationHandler) handlers.get(22);
            case 2:
                if(handlers.get(22) == null){
                    Logger.logWithException(1, "created Pin Authorization Handler HW", null);
                    handlers.put(22, PinAuthorizationHandlerHW.getInstance(activity, sdk));
                }
                return (PinAuthorizationHandler) handlers.get(22);
            case 3:
                if(handlers.get(22) == null){
                    Logger.logWithException(1, "created Pin Authorization Handler Both", null);
                    handlers.put(22, PinAuthorizationHandlerBoth.getInstance(activity, sdk));
                }
                return (PinAuthorizationHandler) handlers.get(22);
        }
        return null;
    }

    /**
     * Only hardware and combined modes build a handler at key 11. Mode 1 returns null without a
     * lookup, the same way getHardwareConnectionHandler and getTransportPinHandler treat mode 1.
     */
    public PinUnblockHandler getPinUnblockHandler(){
        switch (mode) {
            case 1:
                return null;
            case 2:
                if(handlers.get(11) == null){
                    Logger.logWithException(1, "created Pin Unblock Handler HW", null);
                    handlers.put(11, PinUnblockHandlerHW.getInstance(activity, sdk));
                }
                return (PinUnblockHandler) handlers.get(11);

            case 3:
                if(handlers.get(11) == null){
                    Logger.logWithException(1, "created Pin Unblock Handler Both", null);
                    handlers.put(11, PinUnblockHandlerBoth.getInstance(activity, sdk));
                }
                return (PinUnblockHandler) handlers.get(11);
        }
        return null;
    }

    /**
     * Here the null case is mode 2, not mode 1. Only virtual-device and combined modes build a
     * handler at key 12, and mode 2 returns null even if key 12 is already filled.
     */
    public AbstractReActivationHandler getReactivationHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(12) == null){
                    Logger.logWithException(1, "created Reactivation Handler VD", null);
                    handlers.put(12, ReActivationHandlerVirtualDevice.getInstance(activity, sdk));
                }
                return (AbstractReActivationHandler) handlers.get(12);
            case 2:
                return null;
            case 3:
                if(handlers.get(12) == null){
                    Logger.logWithException(1, "created Reactivation Handler Both", null);
                    handlers.put(12, ReActivationHandlerBoth.getInstance(activity, sdk));
                }
                return (AbstractReActivationHandler) handlers.get(12);
        }
        return null;
    }

    /**
     * Key 27 holds the set-property handler. It is separate from key 26, so the get and set
     * handlers are built and cached independently.
     */
    public SetPropertyHandlerBase getSetPropertyHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(27) == null){
                    Logger.logWithException(1, "created Set Property Handler VD", null);
                    handlers.put(27, SetPropertyHandlerVirtualDevice.getInstance(activity, sdk));
                }
                return (SetPropertyHandlerBase) handlers.get(27);
            case 2:
                if(handlers.get(27) == null){
                    Logger.logWithException(1, "created Set Property Handler HW", null);
                    handlers.put(27, SetPropertyHandlerHw.getInstance(activity, sdk));
                }
                return (SetPropertyHandlerBase) handlers.get(27);
            case 3:
                if(handlers.get(27) == null){
                    Logger.logWithException(1, "created Set Property Handler Both", null);
                    handlers.put(27, SetPropertyHandlerBoth.getInstance(activity, sdk));
                }
                return (SetPropertyHandlerBase) handlers.get(27);
        }
        return null;
    }

    /**
     * Key 13 holds the transaction handler, with one class per mode, returned as
     * AbstractTransactionHandler.
     */
    public AbstractTransactionHandler getTransactionHandler(){
        switch (mode) {
            case 1:
                if(handlers.get(13) == null){
                    Logger.logWithException(1, "created Transaction Handler VD", null);
                    handlers.put(13, TransactionHandlerVD.getInstance(activity, sdk));
                }
                return (AbstractTransactionHandler) handlers.get(13);
            case 2:
                if(handlers.get(13) == null){
                    Logger.logWithException(1, "created Transaction Handler HW", null);
                    handlers.put(13, TransactionHandlerHW.getInstance(activity, sdk));
                }
                return (AbstractTransactionHandler) handlers.get(13);
            case 3:
                if(handlers.get(13) == null){
                    Logger.logWithException(1, "created Transaction Handler Both", null);
                    handlers.put(13, TransactionHandlerBoth.getInstance(activity, sdk));
                }
                return (AbstractTransactionHandler) handlers.get(13);
        }
        return null;
    }

    /**
     * Mode 1 returns null. Key 15 is filled only in modes 2 and 3.
     */
    public TransportPinHandler getTransportPinHandler(){
        switch (mode) {
            case 1:
                return null;
            case 2:
                if(handlers.get(15) == null){
                    Logger.logWithException(1, "created Transport Pin Handler HW", null);
                    handlers.put(15, TransportPinHandlerHW.getInstance(activity, sdk));
                }
                return (TransportPinHandler) handlers.get(15);
            case 3:
                if(handlers.get(15) == null){
                    Logger.logWithException(1, "created Transport Pin Handler Both", null);
                    handlers.put(15, TransportPinHandlerBoth.getInstance(activity, sdk));
                }
                return (TransportPinHandler) handlers.get(15);
        }
        return null;
    }

    /**
     * Key 23 is filled from WebViewHandler in every mode and returned cast to BaseWebViewHandler.
     */
    public BaseWebViewHandler getWebViewHandler(){
        if(handlers.get(23) == null){
            Logger.logWithException(1, "created Web View Handler", null);
            handlers.put(23, WebViewHandler.getInstance(activity, sdk));
        }
        return (BaseWebViewHandler) handlers.get(23);
    }

    /**
     * Both empties the map and swaps in a new one. The next call to each caching getter therefore
     * misses and goes through getInstance again, using the current mode, activity and sdk. Whether
     * that yields new objects is up to each handler class's getInstance. It is the only step here
     * that lets a setMode change reach handlers that are already cached.
     */
    public void clearHandlers(){
        handlers.clear();
        handlers = new HashMap<>();
        Logger.logWithException(1, "All handlers removed from memory.", null);
    }

    /**
     * Only the first call builds the registry. Later calls return that same instance, still bound
     * to the first mode, with the activity passed in.
     */
    public static HandlerRegistry create(MainActivity activity) {
        // On the first call the constructor takes its mode from this activity. On later calls only
        // the activity field changes, so callers that need the new activity's mode call setMode,
        // and clearHandlers for existing entries to be rebuilt.
        if(instance == null){
            instance = new HandlerRegistry(activity);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Static, so it can run before create. Calling it before the first getter ensures handlers are
     * built with this host rather than a null one.
     */
    public static void setSdk(BrowserHost sdk) {
        HandlerRegistry.sdk = sdk;
    }

    /**
     * Key 10 holds the activation handler. Mode 1 builds ActivationHandler2, mode 2
     * ActivationHandlerHW and mode 3 ActivationHandlerBoth, and each is returned cast to
     * ActivationHandler.
     */
    public ActivationHandler getActivationHandler() {
        switch (mode) {
            case 1:
                if(handlers.get(10) == null){
                    Logger.logWithException(1, "created Activation Handler VD", null);
                    handlers.put(10, ActivationHandler2.getInstance(activity, sdk));
                }
                return (ActivationHandler) handlers.get(10);
            case 2:
                if(handlers.get(10) == null){
                    Logger.logWithException(1, "created Activation Handler HW", null);
                    handlers.put(10, ActivationHandlerHW.getInstance(activity, sdk));
                }
                return (ActivationHandler) handlers.get(10);
            case 3:
                if(handlers.get(10) == null){
                    Logger.logWithException(1, "created Activation Handler Both", null);
                    handlers.put(10, ActivationHandlerBoth.getInstance(activity, sdk));
                }
                return (ActivationHandler) handlers.get(10);
        }
        return null;
    }
}
