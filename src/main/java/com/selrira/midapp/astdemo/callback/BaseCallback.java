/*
 * Abstract base for server callback handlers. It leaves six callbacks abstract, so every concrete
 * handler must supply them. All the remaining overrides here have empty bodies, so a subclass
 * overrides only the notifications it needs.
 */
package com.selrira.midapp.astdemo.callback;

import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.DeviceProperty;
import app.bridge.model.OwnerType;
import app.bridge.model.ProductType;
import app.bridge.model.PropertySource;
import app.bridge.model.Severity;

/**
 * <p>This class must be extended.</p>
 * <p>
 * Default implementation is needed for the callback methods we are not interested in.
 */
public abstract class BaseCallback implements ServerCallbacks {

    /**
     * Protected so subclasses can read and set it. Nothing in this class assigns it, so it stays
     * null until a subclass does.
     */
    protected ProductType connection;

    /**
     * Subclasses must implement onInformationAvailable, onAlert, getAppConfigParameter, onDisplayMessage,
     * onBusyBegin and onBusyEnd; every other callback does nothing by default.
     */
    @Override
    public abstract void onInformationAvailable(ClientType event, DeviceProperty property, Object data);

    /**
     * Empty by default, so the exit status is ignored unless a subclass overrides this.
     */
    @Override
    public void appExit(int status) {
    }

    @Override
    public abstract void onAlert(final ProductType device, final int level, final int max);

    @Override
    public abstract Object getAppConfigParameter(final ConfigKey key);

    @Override
    public abstract void onDisplayMessage(ProductType device, String message, Severity severity);

    /**
     * Completion callbacks like this one receive an AstStatus. The default drops it, so a subclass
     * that needs to react to failures must override the callback.
     */
    @Override
    public void onRegisterMessagingEnd(final AstStatus error) {
    }

    @Override
    public abstract void onBusyEnd();

    @Override
    public abstract void onBusyBegin();

    /**
     * Ignores all four synchronization arguments by default.
     */
    @Override
    public void onPropertySynchronization(String function, OwnerType owner, PropertySource type, AstStatus status) {
    }

    @Override
    public void onRegisterOfflineFunctionsEnd(AstStatus status) {
    }

    @Override
    public void onInfoHardwareTransactionEnd() {
    }

    @Override
    public void onSetUserIdEnd(final AstStatus status) {
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
    }

    /**
     * The Begin and End notifications are no-ops by default. Overriding only one of a pair is
     * fine, because neither default depends on the other.
     */
    @Override
    public void onPinUnblockBegin() {
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
    }

    @Override
    public void onInfoHardwareDisplayMessageBegin() {
    }

}
