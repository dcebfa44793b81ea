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
     * Null until a subclass assigns it.
     */
    protected ProductType connection;

    /**
     * Subclasses must implement onEvent, onProgress, getConfig, onError, onClose and onStart;
     * every other callback does nothing by default.
     */
    @Override
    public abstract void onEvent(ClientType event, DeviceProperty property, Object data);

    @Override
    public void onStatus(int status) {
    }

    @Override
    public abstract void onProgress(final ProductType device, final int level, final int max);

    @Override
    public abstract Object getConfig(final ConfigKey key);

    @Override
    public abstract void onError(ProductType device, String message, Severity severity);

    /**
     * Failures are dropped silently unless a subclass overrides this.
     */
    @Override
    public void onFailure(final AstStatus error) {
    }

    @Override
    public abstract void onClose();

    @Override
    public abstract void onStart();

    @Override
    public void onResult(String function, OwnerType owner, PropertySource type, AstStatus status) {
    }

    @Override
    public void onDone(AstStatus status) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onAbort(final AstStatus status) {
    }

    @Override
    public void onReset() {
    }

}
