// Stand-in for the Tencent Midas payment SDK: the fields every payment request carries (who pays, through which sign-in).
package com.tencent.midas.api.request;

public abstract class APMidasBaseRequest {
    public String offerId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String pf;
    public String pfKey;
}
