// Stand-in for the Tencent Midas payment SDK: the request to buy goods given by a token URL.
package com.tencent.midas.api.request;

public class APMidasGoodsRequest extends APMidasBaseRequest {
    public String zoneId;
    public int tokenType;
    public String goodsTokenUrl;
    public String reserv;
}
