// Stand-in for the Tencent Midas payment SDK: billing. Nothing is ever paid here: a payment answers
// "need login" when the request names nobody, else the unpaid result held in nextResultCode.
package com.tencent.midas.api;

import android.app.Activity;
import android.util.Log;

import com.tencent.midas.api.request.APMidasBaseRequest;

public class APMidasPayAPI {
    private static final String TAG = "APMidasPayAPI";
    private static String env = "";
    private static boolean logEnable;

    /** The request given to init, and the last one given to launchPay; null until then. */
    public static APMidasBaseRequest initRequest;
    public static APMidasBaseRequest lastPayRequest;

    /** The result launchPay reports; unpaid (cancelled) unless a test changes it. */
    public static int nextResultCode = APMidasResponse.PAYRESULT_CANCEL;

    public static void setEnv(String environment) {
        env = environment;
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void init(Activity activity, APMidasBaseRequest request) {
        if (logEnable) {
            Log.i(TAG, "init env = " + env + ", offerId = " + request.offerId);
        }
        initRequest = request;
    }

    public static void launchPay(Activity activity, APMidasBaseRequest request, IAPMidasPayCallBack callBack) {
        lastPayRequest = request;
        if (request.openId == null || request.openId.isEmpty()) {
            if (logEnable) {
                Log.i(TAG, "launchPay env = " + env + ": nobody signed in");
            }
            callBack.MidasPayNeedLogin();
            return;
        }
        APMidasResponse resp = new APMidasResponse(nextResultCode);
        if (logEnable) {
            Log.i(TAG, "launchPay env = " + env + ": " + resp.getResultMsg());
        }
        callBack.MidasPayCallBack(resp);
    }
}
