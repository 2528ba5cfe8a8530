/*
 * Starts the embedded runtime, opens one applet page and relays its lifecycle to a single
 * PxCallBack. PxStartUp starts PxEmbeddedMgr once; PxOpenPage then branches on g_pxEmbeddedType:
 * native mode loads the applet config, picks PxViewHD or PxView from its "isHD" key and hands the
 * view to the callback, while engine mode registers an EngineCallBack and opens the page through
 * the engine, keeping its handle. A failed load or a close notifies the callback, drops it and
 * shuts the manager down. PxShutdown closes according to the mode, resets the type to
 * PxEmbeddedError and clears the callback. mIsRunning blocks reentry while opening or shutting
 * down.
 */
package com.pelronix.embedded;

import static com.pelronix.embedded.PxEmbeddedMgr.g_pxEmbeddedType;
import static com.pelronix.embedded.PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedEngine;
import static com.pelronix.embedded.PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError;
import static com.pelronix.embedded.PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedNative;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.pelronix.embedded.PxEmbeddedMgr.EngineCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PxMSDKMgr {
    public interface PxCallBack {
        void onClose();

        void onLoadComplete(String s, boolean success);

        void onAddSubView(View view);

        void onMessage(String message);
    }

    /**
     * Written into the caller's PxUrlInfo as the save path in both native and engine mode.
     */
    private static String pxZipSavedPath = "PxApplication";
    /**
     * Raw JSON config per applet name, filled by PxOpenPage in native mode; opening the same
     * applet again replaces the entry.
     */
    private static Map<String, String> pxAppConfigMap = new HashMap<>();
    private static PxCallBack mPxCallback;
    /**
     * Set for the duration of the PxOpenPage and PxShutdown bodies; PxStartUp, PxOpenPage and
     * PxShutdown return early while it is set.
     */
    private static boolean mIsRunning = false;
    /**
     * -1 means no engine page is open; set from EngineOpenPage and reset on close, failed load or
     * shutdown.
     */
    private static int pxCoreHandle = -1;

    public static String PxGetConfigByKey(String appletName, String key) {

        String appletConfig = PxMSDKMgr.pxAppConfigMap.get(appletName);
        // Returns null for a missing or empty config, a null key or invalid JSON; optString gives
        // "" for a missing key and stringifies non-string values, so {"isHD":true} yields "true".
        if (appletConfig != null && !appletConfig.isEmpty() && key != null) {
            try {
                JSONObject jsonObject = new JSONObject(appletConfig);
                return jsonObject.optString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("pix", "PxGetConfigByKey Error");
        }
        return null;

    }

    public static PxEmbeddedMgr.PxEmbeddedType PxStartUp(Activity parentActivity) {

        if (mIsRunning) {
            Log.d("pix", "PxStartUp IsRunning");
            return PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError;
        }
        // An already started manager is not restarted; its current type is returned.
        if (PxEmbeddedMgr.IsStartUp()) {
            Log.d("pix", "PxStartUp IsStartUp");
            return g_pxEmbeddedType;
        }
        Log.d("pix", "PxStartUp");

        PxEmbeddedMgr.StartUp(parentActivity, 0x10, false);
        return g_pxEmbeddedType;
    }

    /**
     * One listener shared by both view kinds; only load completion, messages and close act, every
     * other event is ignored, and confirm and prompt answer null.
     */
    private static PxViewListener mPxViewListener = new PxViewListener() {
        @Override
        public void OnViewDestroy() {}

        @Override
        public void OnViewLoaded(int code, String msg) {}

        @Override
        public void OnLoadComplete(final String pszUrl, final int nErrorCode) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper with a 1 ms delay, so the callback runs on the main thread
            // after the listener call has returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPxCallback != null) {
                        mPxCallback.onLoadComplete(pszUrl, nErrorCode == 0);
                    }
                    // A nonzero error code reports success=false first, then drops the callback
                    // and shuts down; error 0 keeps everything running.
                    if (nErrorCode != 0) {
                        try {
                            mPxCallback = null;
                            PxEmbeddedMgr.ShutDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, 1);
        }

        @Override
        public void OnInternalError(int code, String extra) {}

        @Override
        public void OnEventOpen(String url, String name, String target, Boolean replace) {}

        @Override
        public void onNeedUpdate(byte[] buff, int len, int mime) {}

        @Override
        public void OnEventAlert(String msg) {}

        @Override
        public Boolean OnEventConfirm(String msg) {
            return null;
        }

        @Override
        public String  OnEventPrompt(String message, String defaultValue) {return null;}
        @Override
        public void OnEventTransform(EPxTransformType ePxTransformType, int x, int y){}

        @Override
        public void OnActiveInput(){}
        @Override
        public void OnDeActiveInput(){}
        @Override
        public void OnMessage(String strMsg) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mPxCallback != null) {
                        mPxCallback.onMessage(strMsg);
                    }
                }
            }, 1);
        }


        @Override
        public void OnEventClose() {
            Handler handler = new Handler(Looper.getMainLooper());
            // Notifies first, then clears the callback before ShutDown so any events that follow
            // find no callback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPxCallback != null) {
                        mPxCallback.onClose();
                    }

                    try {
                        mPxCallback = null;
                        PxEmbeddedMgr.ShutDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1);

        }
    };

    /**
     * @param callback  微应用进程的回调Callback
     */
    public static boolean PxOpenPage(Activity parentActivity, PxUrlInfo pxUrlInfo, Rect rect, PxCallBack callback) throws Exception {

        // Throws off the main thread; the message carries both thread ids.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new Exception(String.format("PxOpenPage only call in MainThread: %d, but now %d", Looper.getMainLooper().getThread().getId(), Thread.currentThread().getId()));

        }

        if (mIsRunning) {
            Log.d("pix", "PxOpenPage IsRunning");
            return false;
        }
        Log.d("pix", "PxOpenPage");
        mIsRunning = true;
        // Native mode also requires a started manager, otherwise the guard is cleared and false is
        // returned.
        if (g_pxEmbeddedType == PxEmbeddedNative) {

            if (!PxEmbeddedMgr.IsStartUp()) {
                Log.d("pix", "PxOpenPage not StartUp");
                mIsRunning = false;
                return false;
            }
            pxUrlInfo.zipSavedPath = pxZipSavedPath;
            String appConfig = PxEmbeddedMgr.LoadAppletConfig(pxZipSavedPath, pxUrlInfo.appletName);
            PxMSDKMgr.pxAppConfigMap.put(pxUrlInfo.appletName, appConfig);
            String isHd = PxMSDKMgr.PxGetConfigByKey(pxUrlInfo.appletName, "isHD");
            // Case-insensitive, so "True" selects the HD view, while a missing key ("") or a
            // config that cannot be read (null) gives the standard PxView.
            if (isHd != null && isHd.toLowerCase().equals("true")) { //支持Hd模式
                PxViewHD pxViewHD = PxEmbeddedMgr.CreatePxViewHD(parentActivity, rect.width(), rect.height());
                // The callback is stored before the listener is attached, so events the view
                // reports find it set.
                PxMSDKMgr.mPxCallback = callback;
                pxViewHD.SetPxListener(mPxViewListener);
                callback.onAddSubView(pxViewHD);
                // The guard is cleared as soon as the view is handed over; the page load is not
                // awaited, and its result arrives later through OnLoadComplete.
                mIsRunning = false;
            } else {
                PxView pxView = PxEmbeddedMgr.CreatePxView(parentActivity, rect.width(), rect.height());
                PxMSDKMgr.mPxCallback = callback;
                pxView.SetPxListener(mPxViewListener);
                callback.onAddSubView(pxView);
                mIsRunning = false;
            }
            return true;
        }
        if (g_pxEmbeddedType == PxEmbeddedEngine) {
            PxMSDKMgr.mPxCallback = callback;
            // Appends the size as query parameters: with an 800x600 rect, "index.html" becomes
            // "index.html?width=800&height=600" and "a?x=1" becomes "a?x=1&width=800&height=600".
            if (pxUrlInfo.entryName.contains("?")) {
                pxUrlInfo.entryName = String.format("%s&width=%d&height=%d",pxUrlInfo.entryName,rect.width(),rect.height());
            } else{
                pxUrlInfo.entryName  = String.format("%s?width=%d&height=%d",pxUrlInfo.entryName,rect.width(),rect.height());
            }
            // Unlike the view listener, these call the callback directly without posting to the
            // main looper; a close or a nonzero status also resets the engine handle.
            PxEmbeddedMgr.SetOnEngineMessageDelegate(new EngineCallBack() {
                @Override
                public void onClose(int handle) {
                    PxMSDKMgr.mPxCallback.onClose();
                    try {
                        PxMSDKMgr.mPxCallback = null;
                        PxEmbeddedMgr.ShutDown();
                        pxCoreHandle = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadComplete(int handle, final String pageId, final int status) {

                    PxMSDKMgr.mPxCallback.onLoadComplete(pageId, status == 0);
                    if (status != 0) {
                        try {
                            PxMSDKMgr.mPxCallback = null;
                            PxEmbeddedMgr.ShutDown();
                            pxCoreHandle = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onMessage(int handle, final String msg) {
                    PxMSDKMgr.mPxCallback.onMessage(msg);
                }

            });
            pxUrlInfo.zipSavedPath = pxZipSavedPath;
            // The returned handle is what PxShutdown passes to EngineClosePage later.
            pxCoreHandle = PxEmbeddedMgr.EngineOpenPage(0, pxUrlInfo.zipBundleUrl, pxUrlInfo.zipSavedPath, pxUrlInfo.presetAssetsPath, pxUrlInfo.entryName, pxUrlInfo.appletName);
            mIsRunning = false;
            return true;
        }

        // Any other type, such as PxEmbeddedError, shuts the manager down and reports false.
        PxEmbeddedMgr.ShutDown();
        mIsRunning = false;
        return false;
    }


    public static void PxShutdown() throws Exception {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // Off the main thread this only logs and then carries on with the shutdown.
            Log.d("pix", String.format("PxShutdown only call in MainThread: %d, but now %d", Looper.getMainLooper().getThread().getId(), Thread.currentThread().getId()));
        }
        Log.d("pix", "PxShutdown");
        if (mIsRunning) {
            return;
        }
        mIsRunning = true;
        if (g_pxEmbeddedType == PxEmbeddedError) {
            Log.d("pix", "PelroNix not Init");
        } else if (g_pxEmbeddedType == PxEmbeddedNative) {
            // Set before notifying, so a PxOpenPage made before the next start-up falls through to
            // the final branch and returns false.
            g_pxEmbeddedType = PxEmbeddedError;
            if (mPxCallback != null) {
                mPxCallback.onClose();
            }
        } else if (g_pxEmbeddedType == PxEmbeddedEngine) {
            g_pxEmbeddedType = PxEmbeddedError;
            // In engine mode onClose fires only when a page handle is held; without one the
            // callback is dropped silently.
            if (pxCoreHandle != -1) {
                PxEmbeddedMgr.EngineClosePage(pxCoreHandle);
                if (mPxCallback != null) {
                    mPxCallback.onClose();
                }
                pxCoreHandle = -1;
            }
        }
        mPxCallback = null;
        // ShutDown runs only if the manager is still started, since a close or a failed load may
        // already have shut it down.
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }
        mIsRunning = false;
    }
}
