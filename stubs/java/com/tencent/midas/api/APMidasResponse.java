// Stand-in for the Tencent Midas payment SDK: the result of a payment.
package com.tencent.midas.api;

public class APMidasResponse {
    public static final int PAYRESULT_SUCC = 0;
    public static final int PAYRESULT_CANCEL = 2;

    public int resultCode;

    public APMidasResponse(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        if (resultCode == PAYRESULT_SUCC) {
            return "paid";
        } else if (resultCode == PAYRESULT_CANCEL) {
            return "cancelled";
        }
        return "payment failed (" + resultCode + ")";
    }
}
