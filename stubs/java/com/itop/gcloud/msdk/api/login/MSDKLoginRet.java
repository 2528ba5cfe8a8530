// Stand-in for the Tencent MSDK: the sign-in result (who is signed in, through which channel, and the channel's tickets).
package com.itop.gcloud.msdk.api.login;

public class MSDKLoginRet {
    public String openID;
    /** "QQ" or "WeChat"; null when nobody is signed in. */
    public String channel;
    /** JSON of the channel's data; for QQ it holds "pay_token". */
    public String channelInfo;
    public String token;
    public String pf;
    public String pfKey;
}
