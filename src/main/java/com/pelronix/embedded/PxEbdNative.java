package com.pelronix.embedded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * The renderer's native entry points, and the main-thread helpers its Java side uses.
 */
public class PxEbdNative {

    public interface PxMainCall {
        int CallInMainUI();
    }

    public static boolean IsInMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Posts the call to the main looper, so it runs later even when made on the main thread.
     */
    public static void CallInMainThread(PxMainCall call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                call.CallInMainUI();
            }
        });
    }

    //===============Renderer===============
    /**
     * 0 on success, 1 when an engine has already started the renderer, else an error.
     */
    public static native int PxNative_Startup(Context context, PxEbdNativeListener listener, PxCanvasMgr canvasMgr, String cachePath, int width, int height);

    public static native int PxNative_Shutdown();

    public static native void PxNative_Tick();

    public static native String nativeVersion();

    public static native String PxNative_LoadAppletConfig(String zipSavedPath, String appletName);

    public static native int PxNative_SetDefaultFont(int appID, String fontStyleName);

    public static native int PxNative_AddFontByPath(int appID, String fontStyleName, String fontPath, boolean isSystemFont);

    public static native int PxNative_AddFontByBuffer(int appID, String fontStyleName, byte[] fontBuffer);

    //===============Engine pages===============
    public static native int nativeEngineOpenPage(int nViewId, String pageName, String msg, String openSchema, String jsonOptions, String szOutExtra);

    public static native int nativeEngineClosePage(int nViewId);

    public static native int nativeEnginePostMessage(int nViewId, String msg);

    //===============Script VM===============
    /**
     * The new VM's id, above 0, or 0 or less on failure.
     */
    public static native int nativeScriptVMCreate();

    public static native int nativeScriptVMDoFile(int nVMId, String path);

    public static native int nativeScriptVMDoBuffer(int nVMId, byte[] buffer);

    public static native String nativeScriptVMSendMessage(int nVMId, String message, int nTimeoutMillisecond);

    public static native int nativeScriptVMDestroy(int nVMId);

    //===============Views===============
    /**
     * The new view's id, above 0, or 0 or less on failure.
     */
    public static native int PxNative_ViewCreate(PxViewListener listener, Surface surface, int width, int height, int flags);

    public static native int PxNative_ViewLoadUrl(int nViewId, String strUrl);

    public static native int PxNative_ViewSendMessage(int nViewId, String strMsg);

    public static native int PxNative_ViewClose(int nViewId);

    public static native int PxNative_ViewDestroy(int nViewId);

    public static native void PxNative_ViewResume(int nViewId);

    public static native void PxNative_ViewPause(int nViewId);

    public static native void PxNative_ViewUpdateSize(int nViewId, int nWidth, int nHeight);

    /**
     * action: 0 down, 1 move, 3 up, 4 cancel.
     */
    public static native int PxNative_ViewTouchEvent(int nViewId, int x, int y, int pointerId, int action);

    public static native int PxNative_ViewMouseEvent(int nViewId, int x, int y, int button, int clickCount, boolean bPress);

    public static native void PxNative_ViewKeyBoardInput(int nViewId, String text, boolean isSelecting, boolean isComposing, boolean isPositionChanged);

    public static native void PxNative_ViewKeyEvent(int nViewId, int keyCode);
}
