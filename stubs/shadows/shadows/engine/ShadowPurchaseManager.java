// Stand-in for the game engine's purchase callbacks (PurchaseManager's natives): what each frame
// hands the engine (product updates, purchases, cancellations, failures) is recorded in Engine.calls.
package shadows.engine;

import com.sellerex.titan.PurchaseManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchaseManager.class)
public class ShadowPurchaseManager {
    @Implementation
    protected static void nOnProductUpdated(PurchaseManager.ProductInfo product) {
        Engine.record("nOnProductUpdated", product.productId, product.localizedPriceString);
    }

    @Implementation
    protected static void nOnPurchased(String productId) {
        Engine.record("nOnPurchased", productId);
    }

    @Implementation
    protected static void nOnPurchaseCanceled(String productId) {
        Engine.record("nOnPurchaseCanceled", productId);
    }

    @Implementation
    protected static void nOnPurchaseFailed(String productId, int errorCode, String localizedDescription) {
        Engine.record("nOnPurchaseFailed", productId, errorCode, localizedDescription);
    }
}
