package app.bridge;

import app.bridge.model.ProductType;

/**
 * Update requests of the host: start the update of a product, or open its information page.
 */
public interface StateListener {

    void startUpdate(ProductType product);

    void openInfoUrl(ProductType product);
}
