/*
 * Routes SDK events either to a Java delegate held in GameletInitArgs or, when none is set, back
 * into native code. initialize stores the args before starting the native side, and deinitialize
 * stops the native side before clearing them. Each event handler posts a runnable to the main
 * thread, and that runnable reads the shared static field.
 */
package com.rallaria.gamelet.api;

class GameDelegate {

    /**
     * Null before initialize and after deinitialize; while it is null, events go to the native
     * handlers.
     */
    private static GameletInitArgs gGameletInitArgs = null;

    public static void initialize(GameletInitArgs initArgs) {

        // Stored before NativeInitialize, so any callback raised during native startup finds the
        // delegate.
        gGameletInitArgs = initArgs;
        NativeInitialize();
    }

    public static void OnSDKMessage(final String msg) {

        GameletUtil.callInMainThread(new Runnable() {
            @Override
            public void run() {
                // The field is read when the runnable runs, not when the event is posted, so an
                // event posted before deinitialize but run afterwards goes to native code.
                if (gGameletInitArgs != null) {
                    gGameletInitArgs.OnSDKMessageDelegate(msg);
                }
                else {
                    NativeOnSDKMessage(msg);
                }
            }
        });

    }

    public static void OnRefreshUserData(){
        GameletUtil.callInMainThread(new Runnable() {
            @Override
            public void run() {
                if (gGameletInitArgs != null) {
                    gGameletInitArgs.OnRefreshUserDataDelegate();
                } else {
                    NativeOnRefreshUserData();
                }
            }
        });
    }

    public static void OnViewCreated(final String appId, final String windowInfo) {

        GameletUtil.callInMainThread(new Runnable() {
            @Override
            public void run() {
                if (gGameletInitArgs != null) {
                    gGameletInitArgs.OnViewCreatedDelegate(appId, windowInfo);
                }
                else {
                    NativeOnViewCreated(appId, windowInfo);
                }
            }
        });

    }


    public static void OnViewAboutToDestroy(final String appId, final String windowInfo) {

        GameletUtil.callInMainThread(new Runnable() {
            @Override
            public void run() {
                if (gGameletInitArgs != null) {
                    gGameletInitArgs.OnViewAboutToDestroyDelegate(appId, windowInfo);
                }
                else {
                    NativeOnViewAboutToDestroy(appId, windowInfo);
                }
            }
        });
    }


    public static void deinitialize() {
        NativeDeinitialize();
        gGameletInitArgs = null;
    }

    private static native void NativeInitialize();

    private static native void NativeDeinitialize();

    private static native int NativeOnSDKMessage(String msg);

    private static native int NativeOnRefreshUserData();

    private static native int NativeOnViewCreated(String appId, String windowInfo);

    private static native int NativeOnViewAboutToDestroy(String appId, String windowInfo);
}
