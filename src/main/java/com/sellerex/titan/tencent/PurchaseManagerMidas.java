/*
 * Connects the game's purchase flow to the Midas payment SDK and takes its credentials from the
 * current MSDK login result. init builds a game request from the login data and initialises Midas.
 * addProductImplementation stores products keyed by default goods id, and the detail and update
 * hooks read them back. Each purchase raises activeTransactionCount and launches Midas payment on
 * the UI thread. The payment callback sorts the outcome into the inherited purchases, canceledList
 * or billingProductFailedList, then lowers the counter, clamped at zero.
 */
package com.sellerex.titan.tencent;

import android.util.Log;

import com.itop.gcloud.msdk.api.login.MSDKLogin;
import com.itop.gcloud.msdk.api.login.MSDKLoginRet;
import com.sellerex.titan.GameApp;
import com.sellerex.titan.PurchaseManager;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGameRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseManagerMidas extends PurchaseManager {
    private static final String TAG = "PurchaseManagerMidas";
    /**
     * Set as offerId on every request that passes through setMSDKArgs.
     */
    private static final String OFFERID = "YOUR_MIDAS_OFFER_ID";
    private GameAppTencent gameAppTencent;
    private String activePurchaseSku = "";
    /**
     * Keyed by defaultGoodsId, so adding a product again with the same id replaces the earlier
     * entry.
     */
    private final Map<String, TencentProductInfo> mProductInfos = new HashMap<>();

    public PurchaseManagerMidas(GameApp gameApp) {
        super(gameApp);
        this.gameAppTencent = (GameAppTencent) gameApp;
    }

    /**
     * Fills the shared credential fields of a Midas request from the current MSDK login result. QQ
     * logins take openKey from the pay_token entry of the channelInfo JSON, and WeChat logins use
     * the login token. Both set fixed session values. For any other channel only an error is
     * logged, and openKey and the session fields stay as the request had them. offerId, openId, pf
     * and pfKey are set for every channel.
     */
    private void setMSDKArgs(APMidasBaseRequest request) {
        MSDKLoginRet lr = MSDKLogin.getLoginRet();
        Log.d(TAG, "PurchaseManagerMidas.setMSDKArgs loginRet:" + lr);
        request.offerId = OFFERID;
        request.openId = lr.openID;
        if ("QQ".equals(lr.channel)) {
            // A malformed channelInfo string is only logged, so the request carries on without
            // openKey and the call does not abort.
            try {
                JSONObject channelObj = new JSONObject(lr.channelInfo);
                if (channelObj.has("pay_token")) {
                    request.openKey = channelObj.getString("pay_token");
                } else {
                    Log.e(TAG, "pay_token not found, channelInfo = " + lr.channelInfo);
                }
            } catch (Exception e) {
                Log.e(TAG, "get pay_token error", e);
            }
            Log.d(TAG, "loginRet.channel == QQ");
            Log.d(TAG, "openKey set = " + (request.openKey != null));
            request.sessionType = "itop";
            request.sessionId = "itopid";
        } else if ("WeChat".equals(lr.channel)) // 微信渠道的登录成功票据，拿拨accessToken来代替
        {
            Log.d(TAG, "loginRet.channel == WeChat");
            Log.d(TAG, "openKey set = " + (lr.token != null));
            request.openKey = lr.token;
            request.sessionType = "itop";
            request.sessionId = "itopid";
        } else {
            Log.e(TAG, "PurchaseManagerMidas.setMSDKArgs unknow login channel");
        }
        request.pf = lr.pf;
        request.pfKey = lr.pfKey;
        Log.d(TAG, "PurchaseManagerMidas.setMSDKArgs request:" + request);
    }

    /**
     * setMSDKArgs reads the login result at the time of this call, so APMidasPayAPI.init receives
     * the credentials of the login current at that moment.
     */
    public void init() {
        Log.i(TAG, "PurchaseManagerMidas.init");
        //权限管理器，当itop跟米大师协商接入时，需要传入权限是否获取的值，请传入对应的值
        Tencent.setIsPermissionGranted(true);
        APMidasGameRequest request = new APMidasGameRequest();
        setMSDKArgs(request);
        APMidasPayAPI.setEnv("release");//设置接口访问正式/测试环境(test:测试环境，release:正式环境)
        APMidasPayAPI.setLogEnable(true);
        APMidasPayAPI.init(gameAppTencent, request);
    }

    @Override
    protected ProductInfo getProductDetailsImplementation(String sku) {
        Log.i(TAG, "PurchaseManagerMidas.getProductDetailsImplementation productId = " + sku);

        // Returns null for any sku that was never passed as defaultGoodsId to
        // addProductImplementation.
        return mProductInfos.get(sku);
    }

    @Override
    protected void updateDetailsImplementation() {
        Log.i(TAG, "PurchaseManagerMidas.updateDetailsImplementation:");

        // Appends every stored product on each call and does not filter entries already in
        // productUpdates.
        productUpdates.addAll(mProductInfos.values());
    }

    /**
     * Converts a price in fen to a yuan string, at 100 fen per yuan. The fen part is padded to two
     * digits and dropped when it is zero. For example, 1205 gives 12 yuan and 5 fen, and the
     * middle branch formats it as "12.05元". 1250 gives "12.50元" and 1200 gives "12元".
     */
    private String createFormattedPrice(int price) {
        int yuan = price / 100;
        int fen = price % 100;
        String s;
        if (fen < 10) {
            if (fen == 0) {
                s = String.format("%d元", yuan);
            } else {
                s = String.format("%d.0%d元", yuan, fen);
            }
        } else {
            s = String.format("%d.%d元", yuan, fen);
        }
        return s;
    }

    @Override
    protected void addProductImplementation(String defaultGoodsId, String purchaseCode, int priceInFen, int isDaily,
                                            String productFlag, int pfFree, String countDownOfDailyReset) {
        Log.i(TAG, "PurchaseManagerMidas.addSkuImplementation");
        String formattedPrice = createFormattedPrice(priceInFen);
        // purchaseCode fills the name, description and title alike, productFlag becomes the
        // tencentId, and the type is always IN_APP.
        TencentProductInfo productInfo = new TencentProductInfo(
                productFlag,
                priceInFen,
                purchaseCode,
                purchaseCode,
                defaultGoodsId,
                ProductType.IN_APP.name,
                purchaseCode,
                formattedPrice,
                ""
        );

        mProductInfos.put(defaultGoodsId, productInfo);
    }

    @Override
    @Deprecated
    protected void buyProductImplementation(String sku) {
        Log.e(TAG, "PurchaseManagerMidas.buyProductImplementation is Deprecated, should use buyProductImplementationMidas");
    }


    @Override
    protected void buyProductImplementationMidas(String productID, String goodsTokenUrl) {
        // A null id returns before the counter is raised, so no payment is left pending for it.
        if (productID == null) {
            return;
        }

        this.activePurchaseSku = productID;
        synchronized (this) {
            Log.i(TAG, "PurchaseManagerMidas activeTransactionCount+1 A");
            // The counter is raised before the UI-thread launch. It is lowered later by a Midas
            // callback or by onResume.
            ++activeTransactionCount;
        }
        Log.i(TAG, "PurchaseManagerMidas.buyProductImplementation launchPurchaseFlow");
        // Payment is posted to the UI thread, so this method returns before Midas starts.
        gameAppTencent.runOnUiThread(
                () -> launchMidasPurchaseFlow(productID, goodsTokenUrl)
        );
    }

    private void launchMidasPurchaseFlow(final String prodId, String goodsTokenUrl) {
        Log.i(TAG, "PurchaseManagerMidas.launchMidasPurchaseFlow start, prodid: " + prodId);
        APMidasGoodsRequest request = new APMidasGoodsRequest();
        setMSDKArgs(request);
        // The zone, token type and reserv values are fixed for every purchase, and only
        // goodsTokenUrl comes from the caller.
        request.zoneId = "1";
        request.tokenType = 1;
        request.goodsTokenUrl = goodsTokenUrl;
        request.reserv = "enableScanPay=1";
        Log.i(TAG, "PurchaseManagerMidas.launchMidasPurchaseFlow launchPurchaseFlow call");
        APMidasPayAPI.launchPay(gameAppTencent, request, new IAPMidasPayCallBack() {
            @Override
            public void MidasPayNeedLogin() {
                //!!!!!!请确保用户已经登录，否者在此回调里面，CP需要自己主动拉登录界面让用户重新登录；
                Log.i(TAG,
                        "PurchaseManagerMidas.launchMidasPurchaseFlow.onIabyNeedLogin login has expired,you should call the login and let user login again");
                // When the login has expired, the user is logged out and the purchase is dropped
                // without an entry in the purchase, cancel or failure lists.
                gameAppTencent.letUserLogout(2);

                synchronized (this) {
                    Log.i(TAG, "PurchaseManagerMidas activeTransactionCount-1 B");
                    activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
                }
            }

            @Override
            public void MidasPayCallBack(APMidasResponse resp) {
                Log.i(TAG, "PurchaseManagerMidas.MidasPayCallBack");
                if (resp.resultCode == APMidasResponse.PAYRESULT_SUCC) {
                    Log.i(TAG, "apMidasResponse.resultCode == APMidasResponse.PAYRESULT_SUCC, prodId " + prodId);
                    // On success only the product id is recorded, and no data from resp is kept.
                    verifyReceipt(prodId);
                } else if (resp.resultCode == APMidasResponse.PAYRESULT_CANCEL) {
                    Log.i(TAG, "PurchaseManagerMidas.MidasPayCallBack PAYRESULT_CANCEL");
                    Log.i(TAG, "adding to cancelled list:");
                    Log.i(TAG, prodId);
                    // Cancelled ids are queued in the inherited canceledList.
                    canceledList.add(prodId);
                } else {
                    Log.i(TAG, "PurchaseManagerMidas.MidasPayCallBack purchase error");
                    // Any result code other than success or cancel is reported as a failure that
                    // carries the Midas code and message.
                    BillingProductFailed errorBillingProductFailed = new BillingProductFailed();
                    errorBillingProductFailed.errorCode = resp.resultCode;
                    errorBillingProductFailed.localizedDescription = resp.getResultMsg();
                    errorBillingProductFailed.productID = prodId;
                    billingProductFailedList.add(errorBillingProductFailed);

                    Log.i(TAG, "PurchaseManagerMidas.MidasPayCallBack purchase error, " +
                            "prodId = " + prodId +
                            ", errorCode = " + errorBillingProductFailed.errorCode +
                            ", desc = " + errorBillingProductFailed.localizedDescription);
                    handleError();
                }

                // Runs after every outcome branch, so each payment result lowers the counter once,
                // and Math.max keeps it from going below zero.
                synchronized (this) {
                    Log.i(TAG, "PurchaseManagerMidas activeTransactionCount-1 C");
                    activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
                }
            }
        });
    }

    @Override
    protected boolean arePaymentsAvailableImplementation() {
        // Always reports payments as available, without querying Midas.
        return true;
    }

    @Override
    protected void finishTransactionImplementation(String transactionId) {
    }


    @Override
    public void onResume() {
        Log.i(TAG, "PurchaseManagerMidas.onResume");
        synchronized (this) {
            // Each resume also lowers the counter by one, clamped at zero, on top of the
            // decrements made by the payment callbacks.
            activeTransactionCount = Math.max(activeTransactionCount - 1, 0);
        }
    }

    @Override
    public void updateBeforeFrame() {
        super.updateBeforeFrame();
    }

    private void handleError() {
        Log.i(TAG, "PurchaseManagerMidas.handleError");
    }

    /**
     * Wraps the product id in a PurchaseInfo and passes it to addPurchase. No receipt data is
     * checked here.
     */
    public void verifyReceipt(String productId) {
        Log.i(TAG, "PurchaseManagerTencent.verifyReceipt, productID:" + productId);
        PurchaseInfo purchaseInfo = new PurchaseInfo();
        purchaseInfo.productID = productId;
        addPurchase(purchaseInfo);
    }

    /**
     * Adds the purchase unless an entry with the same productID is already in purchases. In that
     * case the second successful payment for that product is dropped with a warning.
     */
    private void addPurchase(PurchaseInfo purchase) {
        Log.i(TAG, "PurchaseManagerTencent.addPurchase start");

        // check that we aren't adding the same purchase twice
        for (int i = 0; i < purchases.size(); ++i) {
            if (purchases.get(i).productID.equals(purchase.productID)) {
                Log.w(TAG, "PurchaseManagerTencent.addPurchase tried to add same purchase twice");
                return;
            }
        }
        purchases.add(purchase);
        Log.i(TAG, "PurchaseManagerTencent.addPurchase OK");
    }


    /**
     * Extends the base product record with the productFlag value and the raw price in fen.
     */
    private static class TencentProductInfo extends PurchaseManager.ProductInfo {
        private final String tencentId;
        private final int price;//price in Fen

        TencentProductInfo(String tencentId, int price, String name, String description, String productId, String type, String title, String localizedPriceString, String introductoryPriceString) {
            super(name, description, productId, type, title, localizedPriceString, introductoryPriceString);
            this.tencentId = tencentId;
            this.price = price;
        }

        public int getPrice() {
            return price;
        }

        public String getTencentId() {
            return tencentId;
        }
    }
}
