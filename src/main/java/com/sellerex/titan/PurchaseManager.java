/*
 * Queues store results that arrive on any thread and hands them to the engine's native callbacks
 * on whichever thread calls updateBeforeFrame. Each public method forwards unchanged to one
 * abstract *Implementation method that a store subclass supplies, and that subclass's callbacks
 * add to the four protected lists. updateBeforeFrame empties the lists through takeAll, so the
 * lists are the only state the threads share.
 */
package com.sellerex.titan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Store-independent side of in-app purchases. The engine calls the public methods, which reach the
 * store's *Implementation. Store callbacks queue their results in the lists below, and
 * updateBeforeFrame hands them to the engine once a frame.
 */
public abstract class PurchaseManager {
    // Synchronized, since store callbacks fill them on other threads than the engine's.
    protected final List<ProductInfo> productUpdates = Collections.synchronizedList(new ArrayList<ProductInfo>());
    protected final List<PurchaseInfo> purchases = Collections.synchronizedList(new ArrayList<PurchaseInfo>());
    protected final List<String> canceledList = Collections.synchronizedList(new ArrayList<String>());
    protected final List<BillingProductFailed> billingProductFailedList = Collections.synchronizedList(new ArrayList<BillingProductFailed>());
    protected int activeTransactionCount = 0;

    /**
     * The public name field is separate from Enum.name(): for IN_APP, name holds "inapp" while
     * name() returns "IN_APP".
     */
    public enum ProductType {
        IN_APP("inapp");

        public final String name;

        ProductType(String name) {
            this.name = name;
        }
    }

    /**
     * Cannot change once built, since every field is final; updateBeforeFrame passes the whole
     * object to nOnProductUpdated.
     */
    public static class ProductInfo {
        public final String name;
        public final String description;
        public final String productId;
        public final String type;
        public final String title;
        public final String localizedPriceString;
        public final String introductoryPriceString;

        public ProductInfo(String name, String description, String productId, String type, String title,
                           String localizedPriceString, String introductoryPriceString) {
            this.name = name;
            this.description = description;
            this.productId = productId;
            this.type = type;
            this.title = title;
            this.localizedPriceString = localizedPriceString;
            this.introductoryPriceString = introductoryPriceString;
        }
    }

    /**
     * Only productID is passed on to nOnPurchased; the field is public and mutable, so the
     * queueing code sets it after construction.
     */
    public static class PurchaseInfo {
        public String productID;
    }

    /**
     * updateBeforeFrame passes these to nOnPurchaseFailed in the order productID, errorCode,
     * localizedDescription.
     */
    public static class BillingProductFailed {
        public int errorCode;
        public String localizedDescription;
        public String productID;
    }

    /**
     * The argument is not stored here, so a subclass that needs the activity must keep its own
     * reference.
     */
    public PurchaseManager(GameApp gameApp) {
    }

    public ProductInfo getProductDetails(String productId) {
        return getProductDetailsImplementation(productId);
    }

    public void updateDetails() {
        updateDetailsImplementation();
    }

    public void addProduct(String defaultGoodsId, String purchaseCode, int priceInFen, int isDaily,
                           String productFlag, int pfFree, String countDownOfDailyReset) {
        addProductImplementation(defaultGoodsId, purchaseCode, priceInFen, isDaily, productFlag, pfFree, countDownOfDailyReset);
    }

    public void buyProduct(String productId) {
        buyProductImplementation(productId);
    }

    public void buyProductMidas(String productId, String goodsTokenUrl) {
        buyProductImplementationMidas(productId, goodsTokenUrl);
    }

    public boolean arePaymentsAvailable() {
        return arePaymentsAvailableImplementation();
    }

    public void finishTransaction(String transactionId) {
        finishTransactionImplementation(transactionId);
    }

    public void onResume() {
    }

    /**
     * Hands everything queued since the last frame to the engine, in this order: product updates,
     * purchases, cancellations, failures. Each list is emptied as it is handed on.
     */
    public void updateBeforeFrame() {
        // Each takeAll returns its own copy, so the native calls below run without holding the
        // list's lock and a store callback adding meanwhile is not blocked; such an item waits for
        // the next frame.
        for (ProductInfo product : takeAll(productUpdates)) {
            nOnProductUpdated(product);
        }
        for (PurchaseInfo purchase : takeAll(purchases)) {
            nOnPurchased(purchase.productID);
        }
        for (String productId : takeAll(canceledList)) {
            nOnPurchaseCanceled(productId);
        }
        for (BillingProductFailed failed : takeAll(billingProductFailedList)) {
            nOnPurchaseFailed(failed.productID, failed.errorCode, failed.localizedDescription);
        }
    }

    /**
     * Copies and clears while holding the list's monitor, which is the lock
     * Collections.synchronizedList itself uses, so an add from another thread cannot land between
     * the copy and the clear and be lost. When nothing is queued it returns an empty list and the
     * loops above do nothing.
     */
    private static <T> List<T> takeAll(List<T> list) {
        synchronized (list) {
            List<T> taken = new ArrayList<>(list);
            list.clear();
            return taken;
        }
    }

    /**
     * Supplied by the store subclass; each public method above calls exactly one of these and
     * returns its result unchanged.
     */
    protected abstract ProductInfo getProductDetailsImplementation(String productId);

    protected abstract void updateDetailsImplementation();

    protected abstract void addProductImplementation(String defaultGoodsId, String purchaseCode, int priceInFen, int isDaily,
                                                     String productFlag, int pfFree, String countDownOfDailyReset);

    protected abstract void buyProductImplementation(String productId);

    protected abstract void buyProductImplementationMidas(String productId, String goodsTokenUrl);

    protected abstract boolean arePaymentsAvailableImplementation();

    protected abstract void finishTransactionImplementation(String transactionId);

    /**
     * Static native entry points into the engine; in this class only updateBeforeFrame calls them.
     */
    private static native void nOnProductUpdated(ProductInfo product);

    private static native void nOnPurchased(String productId);

    private static native void nOnPurchaseCanceled(String productId);

    private static native void nOnPurchaseFailed(String productId, int errorCode, String localizedDescription);
}
