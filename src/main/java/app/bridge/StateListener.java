package app.bridge;

import app.bridge.model.ProductType;

/**
 * Notified when a product is activated or deactivated.
 */
public interface StateListener {

    void onActivated(ProductType product);

    void onDeactivated(ProductType product);
}
