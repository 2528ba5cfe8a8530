/*
 * Runs PurchaseManager's Midas billing under Robolectric, with stubbed MSDK and Midas SDKs and a
 * shadowed engine. Each test signs a user in by setting MSDKLogin.signedIn and buys through
 * buyProductMidas. Results reach the engine only when updateBeforeFrame runs. They are read back
 * from Engine.calls with argsOf. The stubs keep their state in static fields, so the sign-in and
 * the next pay result are reset after every test.
 */
package com.sellerex.titan.tencent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.itop.gcloud.msdk.api.login.MSDKLogin;
import com.itop.gcloud.msdk.api.login.MSDKLoginRet;
import com.sellerex.squad.Start;
import com.sellerex.titan.PurchaseManager;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shadows.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerMidasTest {
    /**
     * Handed unchanged to buyProductMidas; the first test expects it back as the goods request's
     * goodsTokenUrl.
     */
    private static final String TOKEN_URL = "/v1/r/1450000000/mobile_goods_info?token_id=abc";
    private ActivityController<GameAppTencent> controller;
    private GameAppTencent game;
    private PurchaseManager pm;

    @Before
    public void launch() throws Exception {
        controller = Start.launch();
        game = controller.get();
        pm = game.getPurchaseManager();
        // Idling first lets work posted during launch finish, and clearing afterwards leaves only
        // the engine calls the test itself causes.
        shadowOf(getMainLooper()).idle();
        Engine.calls.clear();
    }

    @After
    public void signOutAndUnpay() {
        // Without this, a sign-in or pay result set by one test would carry into the next one
        // through the stubs' static fields.
        MSDKLogin.signedIn = null;
        APMidasPayAPI.nextResultCode = APMidasResponse.PAYRESULT_CANCEL;
    }

    /**
     * For QQ, channelInfo is JSON whose pay_token the tests expect as openKey; for WeChat they
     * expect token instead.
     */
    private static MSDKLoginRet login(String channel, String channelInfo) {
        MSDKLoginRet ret = new MSDKLoginRet();
        ret.openID = "open-1";
        ret.channel = channel;
        ret.channelInfo = channelInfo;
        ret.token = "wx-token";
        ret.pf = "pf-1";
        ret.pfKey = "pfkey-1";
        return ret;
    }

    /** The engine calls the purchase manager from its own thread. */
    private static void onEngineThread(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        engine.join();
    }

    /**
     * Reads the private counter by reflection, so renaming that field makes every caller throw
     * NoSuchFieldException.
     */
    private int activeTransactions() throws Exception {
        Field count = PurchaseManager.class.getDeclaredField("activeTransactionCount");
        count.setAccessible(true);
        return count.getInt(pm);
    }

    @Test
    public void qqLoginInitsMidasAndAnUnpaidBuyReachesEngineAsCancelledOnce() throws Exception {
        MSDKLogin.signedIn = login("QQ", "{\"pay_token\":\"qq-pay\"}");
        game.tencentLoginDone();
        APMidasBaseRequest init = APMidasPayAPI.initRequest;
        assertEquals(Arrays.asList("open-1", "qq-pay", "pf-1", "pfkey-1"), Arrays.asList(init.openId, init.openKey, init.pf, init.pfKey));

        pm.addProduct("gems60", "code60", 600, 0, "flag60", 0, "");
        // Called off the main thread, the buy counts one open transaction until the main looper
        // runs. Idling it lets the stub answer with its default cancel, which brings the count
        // back to 0.
        onEngineThread(() -> pm.buyProductMidas("gems60", TOKEN_URL));
        assertEquals(1, activeTransactions());
        shadowOf(getMainLooper()).idle();
        assertEquals(0, activeTransactions());

        APMidasGoodsRequest pay = (APMidasGoodsRequest) APMidasPayAPI.lastPayRequest;
        assertEquals(Arrays.asList("1", 1, TOKEN_URL, "open-1", "qq-pay"),
                Arrays.asList(pay.zoneId, pay.tokenType, pay.goodsTokenUrl, pay.openId, pay.openKey));
        // The cancel is queued rather than handed over at once. Two frames still give exactly one
        // nOnPurchaseCanceled, so the queue is drained once.
        assertTrue(Engine.argsOf("nOnPurchaseCanceled").isEmpty());
        pm.updateBeforeFrame();
        pm.updateBeforeFrame();
        assertEquals(Collections.singletonList("gems60"), Engine.argsOf("nOnPurchaseCanceled"));
        assertTrue(Engine.argsOf("nOnPurchased").isEmpty());
    }

    @Test
    public void midasTicketFollowsTheLoginChannel() {
        MSDKLogin.signedIn = login("WeChat", null);
        game.tencentLoginDone();
        assertEquals("wx-token", APMidasPayAPI.initRequest.openKey);

        // A channel other than QQ or WeChat leaves openKey null but still passes the openID, and
        // logs the unknown channel.
        MSDKLogin.signedIn = login("Guest", null);
        game.tencentLoginDone();
        assertNull(APMidasPayAPI.initRequest.openKey);
        assertEquals("open-1", APMidasPayAPI.initRequest.openId);
        assertTrue(ShadowLog.getLogsForTag("PurchaseManagerMidas").stream()
                .anyMatch(log -> log.msg.equals("PurchaseManagerMidas.setMSDKArgs unknow login channel")));
    }

    @Test
    public void productsGetYuanPricesAndUpdateDetailsQueuesThemAllForTheEngine() {
        pm.addProduct("gems6", "code6", 600, 0, "flag6", 0, "");
        pm.addProduct("gems605", "code605", 605, 0, "flag605", 0, "");
        pm.addProduct("gems650", "code650", 650, 1, "flag650", 0, "3600");
        // The expected strings divide the price by 100 and drop the decimals on a whole number:
        // 600 gives 6元, 605 gives 6.05元, 650 gives 6.50元.
        assertEquals("6元", pm.getProductDetails("gems6").localizedPriceString);
        assertEquals("6.05元", pm.getProductDetails("gems605").localizedPriceString);
        assertEquals("6.50元", pm.getProductDetails("gems650").localizedPriceString);

        // One frame hands every queued product to the engine. The list is sorted because this test
        // does not fix the delivery order.
        pm.updateDetails();
        pm.updateBeforeFrame();
        List<String> updated = Engine.argsOf("nOnProductUpdated");
        Collections.sort(updated);
        assertEquals(Arrays.asList("gems6 6元", "gems605 6.05元", "gems650 6.50元"), updated);
    }

    @Test
    public void failedPayReachesEngineWithCodeAndMessageAndNeedLoginLogsOut() throws Exception {
        MSDKLogin.signedIn = login("QQ", "{\"pay_token\":\"qq-pay\"}");
        // Code 3 is neither success nor cancel, so the stub reports "payment failed (3)". The
        // engine gets the product, the code and that message. No looper idle is needed here.
        APMidasPayAPI.nextResultCode = 3;
        pm.buyProductMidas("gems60", TOKEN_URL);
        pm.updateBeforeFrame();
        assertEquals(Collections.singletonList("gems60 3 payment failed (3)"), Engine.argsOf("nOnPurchaseFailed"));

        // With nobody signed in, the stub's request has no openId and it calls MidasPayNeedLogin.
        // Idling and a frame then give setTencentLoggedOut with reason 2, and no second failure or
        // any cancel.
        MSDKLogin.signedIn = null;
        pm.buyProductMidas("gems60", TOKEN_URL);
        assertEquals(0, activeTransactions());
        shadowOf(getMainLooper()).idle();
        pm.updateBeforeFrame();
        assertEquals(Collections.singletonList("2"), Engine.argsOf("setTencentLoggedOut"));
        assertEquals(1, Engine.argsOf("nOnPurchaseFailed").size());
        assertTrue(Engine.argsOf("nOnPurchaseCanceled").isEmpty());
    }

    @Test
    public void paidPurchaseReachesEngineOnceEvenWhenReportedTwice() throws Exception {
        MSDKLogin.signedIn = login("QQ", "{\"pay_token\":\"qq-pay\"}");
        APMidasPayAPI.nextResultCode = APMidasResponse.PAYRESULT_SUCC;
        // Both buys succeed in the stub, yet nOnPurchased is expected once for the product.
        pm.buyProductMidas("gems60", TOKEN_URL);
        pm.buyProductMidas("gems60", TOKEN_URL);
        pm.updateBeforeFrame();
        pm.updateBeforeFrame();
        assertEquals(Collections.singletonList("gems60"), Engine.argsOf("nOnPurchased"));

        // A pause and resume of the activity must leave no transaction counted as open.
        controller.pause().resume();
        assertEquals(0, activeTransactions());
    }
}
