/*
 * Update events for the host, passed to BrowserHost.registerUpdate, which returns the
 * StateListener used to request updates; each call names the ProductType concerned.
 */
package app.bridge;

import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.UpdateStatus;
import app.bridge.model.UpdaterType;

import java.util.EventListener;

public interface OperationListener extends EventListener {

    void onUpdateInformationAvailable(ProductType productType, AstStatus status, String credentialName, String value, UpdaterType updaterType, int progress);

    void onUpdateBegin(ProductType productType, UpdateStatus status);

    void onOpenInfoUrlEnd(ProductType productType, UpdateStatus status);
}
