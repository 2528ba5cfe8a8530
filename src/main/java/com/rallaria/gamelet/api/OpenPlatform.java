/*
 * Static facade over the native platform layer: each public method forwards its arguments
 * unchanged to the matching private native method and returns its int result where there is one.
 * The class keeps no Java state, so nothing here enforces an order of calls, and the int codes are
 * handed back to callers without being checked.
 */
package com.rallaria.gamelet.api;

class OpenPlatform {

    /**
     * The native status code is returned as is; this class does not interpret it.
     */
    public static int SetConfig(String config) {
        return NativeSetConfig(config);
    }

    public static void SetCachePath(String path) {
        NativeSetCachePath(path);
    }

    public static void ReportScriptError(String err) {
        NativeReportScriptError(err);
    }

    public static void Initialize() {
        NativeInitialize();
    }

    public static void Deinitialize() {
        NativeDeinitialize();
    }

    public static void OpenJsSdk(int env, String userData) {
        NativeOpenJsSdk(env, userData);
    }

    public static void CloseJsSdk() {
        NativeCloseJsSdk();
    }

    public static int OpenApp(String appID, String openParam) {
        return NativeOpenApp(appID, openParam);
    }

    public static int CloseApp(String appID) {
        return NativeCloseApp(appID);
    }

    /**
     * Expects JSON text; PxViewWrapper sends one here with cmd, toAppID and args fields to push a
     * font list to an app.
     */
    public static void SendMessageToApp(String message) {
        NativeSendMessageToApp(message);
    }

    public static void RefreshUserData(String userData) { NativeRefreshUserData(userData); }

    public static void SetEntryInfo(String jsonString) { NativeSetEntryInfo(jsonString); }

    /**
     * The natives are static, so the native side binds them to the class rather than to an
     * instance.
     */
    private static native int NativeSetConfig(String config);

    private static native void NativeSetCachePath(String path);

    private static native void NativeReportScriptError(String err);

    private static native void NativeInitialize();

    private static native void NativeDeinitialize();

    private static native void NativeOpenJsSdk(int env, String userData);

    private static native void NativeCloseJsSdk();

    private static native int NativeOpenApp(String appID, String openParam);

    private static native int NativeCloseApp(String appID);

    private static native void NativeSendMessageToApp(String message);

    private static native void NativeRefreshUserData(String userData);

    private static native void NativeSetEntryInfo(String jsonString);

}
