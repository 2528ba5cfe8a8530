// Stand-in for the Tencent Midas payment SDK: the callback a payment reports to.
package com.tencent.midas.api;

public interface IAPMidasPayCallBack {
    void MidasPayNeedLogin();

    void MidasPayCallBack(APMidasResponse resp);
}
