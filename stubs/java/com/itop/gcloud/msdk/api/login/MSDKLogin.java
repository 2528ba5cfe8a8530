// Stand-in for the Tencent MSDK: the sign-in service. Nobody is signed in; there is no sign-in flow here.
package com.itop.gcloud.msdk.api.login;

public class MSDKLogin {
    /**
     * The signed-in user, or null when nobody is signed in (the default). Only tests set it.
     */
    public static MSDKLoginRet signedIn = null;

    /**
     * The current sign-in; with nobody signed in, an empty result (no openID, no channel).
     */
    public static MSDKLoginRet getLoginRet() {
        MSDKLoginRet ret = signedIn;
        return ret != null ? ret : new MSDKLoginRet();
    }
}
