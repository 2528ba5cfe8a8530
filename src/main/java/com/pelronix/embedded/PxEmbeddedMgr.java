/*
 * Static entry point that starts, ticks and shuts down the native embedded runtime and routes
 * calls to it. StartUp builds the native listener (log routing and asset loading), stores a weak
 * application context, prepares the cache folder and DPI ratio, initializes input and calls native
 * startup. A result of 0 starts a 20 ms tick loop on the main looper, while a result of 1 means an
 * engine already started the runtime and no tick is started. Font registration is limited to the
 * main thread and records name-to-path pairs in g_customFontMap. Engine callbacks are moved to the
 * main thread, and a lazily created meta script VM serves HotUpdate.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PxEmbeddedMgr {
    /**
     * Uses NoCover keyboard mode, because coverKeyboard is false.
     */
    public static int StartUp(Activity appActivity, int nMode) {
        return StartUp(appActivity, nMode, false);
    }

    public static int StartUp(Activity appActivity, int nMode, boolean coverKeyboard) {

        // A repeat call returns 0, the same code as a successful start.
        if (IsStartUp()) {
            PxLog.Warn("PxEmbeddedMgr StartUp error already startup@!!!!!!!!!!!!!!!!!!!!");
            return 0;
        }
        
        g_PxEbdNativeImp = new PxEbdNativeListener() {
            // Levels 0 to 3 go to Log, Warn, Error and Debug; other levels print nothing but still
            // reach the listener. With the log switch off, neither happens.
            public void OnPixPluginLog(int areaId, int level, String msg) {
                if (!PxLog.GetLogSwitch()) { return; }
                switch (level) {
                    case 0: PxLog.Log(msg); break;
                    case 1: PxLog.Warn(msg); break;
                    case 2: PxLog.Error(msg); break;
                    case 3: PxLog.Debug(msg);break;
                }
                PxLog.CallLogListener(areaId, level, msg);
            }
            public boolean StartLoaderFile(String fileName, PxEbdNativeFileLoaderListener callback) throws IOException {
                Context context = GetApplicationContext();
                if (context != null) {
                    InputStream fileIn = null;
                    try {
                        if (fileName.startsWith("http")) {
                            return false;
                        } else {
                            if (fileName.length() > 2048) return false;  // 路径过长
                            if(fileName.startsWith("asset://"))
                            {
                                fileName = fileName.substring("asset://".length());
                            }
                            fileIn = context.getAssets().open(fileName);
                            if (fileIn != null) {
                                // available() gives the buffer size for one read, and an asset
                                // reporting 0 bytes returns false without calling the callback.
                                int length = fileIn.available();
                                if (length > 0) {
                                    byte[] buffer = new byte[length];
                                    fileIn.read(buffer);
                                    callback.OnLoadedCall(fileName, buffer);
                                    return true;
                                }
                            }
                            return false;
                        }
                    } catch (Exception e) {
                        return false;
                    } finally {
                        if (null != fileIn) {
                            fileIn.close();
                        }
                    }
                }
                return false;
            }

            // Always returns false; nothing is stopped.
            public boolean StopLoaderFile(String filePath) {
                return false;
            }
        };
        // Held weakly, so GetApplicationContext returns null once the context has been collected.
        g_applicationContext = new WeakReference<>(appActivity.getApplicationContext());
        g_cachePath = PxUtil.getCachePath(GetApplicationContext()) + "/pelronix";
        File directory = new File(g_cachePath);
        if ( !directory.exists() )
        {
            // mkdir creates only the last folder level; a missing parent leaves the folder
            // uncreated.
            directory.mkdir();
        }
        
        DisplayMetrics metrics = appActivity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Integer division drops the fraction: 480 dpi gives 6 and 160 dpi gives 2.
        g_dpiRatio = metrics.densityDpi / 72;

        // Input is initialized before native startup and whatever that startup returns.
        PxInputSystem.Init(appActivity, coverKeyboard ? PxKeyboardType.Cover : PxKeyboardType.NoCover);
        int nRet = PxEbdNative.PxNative_Startup(GetApplicationContext(), g_PxEbdNativeImp, PxCanvasMgr.Ptr(), g_cachePath, width, height);
        // Only a result of 0 sets g_bStartUp, so IsStartUp stays false in engine mode.
        if (nRet == 0) {
            g_tickTimer = new Handler(Looper.getMainLooper());
            g_runnable = new Runnable() {
                public void run() {
                    RunTick();
                }
            };
            // The first tick runs at once; each RunTick posts the next one.
            g_tickTimer.post(g_runnable);
            g_bStartUp = true;
            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedNative;
            // A native start begins with an empty font map.
            g_customFontMap = new HashMap<>();
        } else if (nRet == errcode_has_startup_by_engine) {
            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedEngine;
            PxLog.Debug("PxEmbeddedMgr has been StartUp by engine, Use Engine Render.");
        } else {
            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedError;
            PxLog.Error("PxEmbeddedMgr StartUp PxEbdNative.PxNative_Startup error ret:" + nRet);
        }
        return nRet;
    }

    public static String LoadAppletConfig(String zipSavedPath, String appletName) {
        // Returns null when called off the main thread.
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("SetDefautFont must cal InMainThread");
            return null;
        }
        return PxEbdNative.PxNative_LoadAppletConfig(zipSavedPath, appletName);
    }

    /**
     * Returns "" when not started, which includes engine mode.
     */
    public static String Version() {
        if (IsStartUp()) {
            return PxEbdNative.nativeVersion();
        } else {
            PxLog.Warn("PxEmbeddedMgr Get Version error not startup");
            return "";
        }
    }

    public static boolean HasCustomFont(String fontName) {
        /*
         * @param fontName: 用户自定义外部字体集名称   eg:HanYi
         */

        if (g_customFontMap == null) return false;
        return g_customFontMap.containsKey(fontName);
    }

    /**
     * Returns null for a name that was never registered.
     */
    public static String GetCustomFontPath(String fontName) {
        return g_customFontMap.get(fontName);
    }

    /**
     * When the name was registered here, its path becomes the default font path; the native call
     * always uses app 0.
     */
    public static int SetDefaultFont(String defaultFont) {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("SetDefautFont must cal InMainThread");
            return errcode_not_in_main_thread;
        }

        if (HasCustomFont(defaultFont)) {
            g_defaultFontPath = GetCustomFontPath(defaultFont);
        }
        return PxEbdNative.PxNative_SetDefaultFont(0, defaultFont);
    }

    /**
     * These lifecycle hooks call only IsStartUp and discard the result, so they change no state.
     */
    public void OnStarted(Activity activity) {
        IsStartUp();
    }

    public void OnResumed(Activity activity) {
        IsStartUp();
    }

    public void OnPaused(Activity activity) {
        IsStartUp();
    }

    public void OnStopped(Activity activity) {
        IsStartUp();
    }


    public static int AddNativeFontByBuffer(String fontName, byte[] fontBuffer) {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("AddNativeFontByBuffer must cal InMainThread");
            return errcode_not_in_main_thread;
        }
        PxLog.Error("AddNativeFontByPath to do");
        return -1;
    }

    /**
     * The name-to-path pair is stored before the native call, whatever that call returns, and the
     * native call uses app 0.
     */
    public static int AddNativeFontByPath(String fontName, String fontPath, boolean isSystem) {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("AddNativeFontByPath must cal InMainThread");
            return errcode_not_in_main_thread;
        }
        g_customFontMap.put(fontName, fontPath);
        return PxEbdNative.PxNative_AddFontByPath(0, fontName, fontPath, isSystem);
    }

    public static int SetDefaultFont(int appID, String fontStyleName) {
        return PxEbdNative.PxNative_SetDefaultFont(appID, fontStyleName);
    }


    public static int AddFontByBuffer(int appID, String fontStyleName, byte[] fontBuffer) {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("AddFontByBuffer must cal InMainThread");
            return errcode_not_in_main_thread;
        }
        return PxEbdNative.PxNative_AddFontByBuffer(appID, fontStyleName, fontBuffer);
    }

    /**
     * The map is keyed by style name alone, so the same name registered for two appIDs keeps only
     * the last path.
     */
    public static int AddFontByPath(int appID, String fontStyleName, String fontPath, boolean isSystemFont) {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("AddFontByPath must cal InMainThread");
            return errcode_not_in_main_thread;
        }

        /*
         * @param
         * fontStyleName: 用户自定义外部字体集名称   eg:HanYi
         */
        g_customFontMap.put(fontStyleName, fontPath);
        return PxEbdNative.PxNative_AddFontByPath(appID, fontStyleName, fontPath, isSystemFont);
    }

    /**
     * Engine mode may shut down even though IsStartUp is false. Script VMs are cleared before
     * native shutdown and stay cleared even if it fails, while the rest of the Java state is torn
     * down only when shutdown returns 0.
     */
    public static int ShutDown() {
        if (!IsStartUp() && g_pxEmbeddedType != PxEmbeddedType.PxEmbeddedEngine) {
            PxLog.Warn("PxEmbeddedMgr IsStartUp error not startup !!!!!!!!!!!!!!!!!!!!");
            return errcode_is_not_startup;
        }
        PxEmbdScriptVM.ClearVM();
        if ( g_pxMetaVM != null )
        {
            g_pxMetaVM.Destroy();
            // Dropping the reference makes the next getMetaVM build a new meta VM.
            g_pxMetaVM = null;
        }
        int ret = PxEbdNative.PxNative_Shutdown();
        if (ret == 0) {
            if (g_tickTimer != null) {
                // The pending tick is removed before the handler is dropped, so no further RunTick
                // runs.
                g_tickTimer.removeCallbacks(g_runnable);
                g_runnable = null;
                g_tickTimer = null;
            }
            PxCanvasMgr.Destroy();
            PxInputSystem.UnInit();
            // Clean up
            g_customFontMap.clear();
            g_PxEbdNativeImp = null;
            g_bStartUp = false;
            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedError;
            PxLog.SetLogDelegate(null);
            PxLog.ClearListener();
        } else {
            PxLog.Error("PxEmbeddedMgr ShutDown PxEbdNative.PxNative_Startup error ret:" + ret);
        }
        return ret;
    }

    static Context GetApplicationContext() {
        return null == g_applicationContext ? null : g_applicationContext.get();
    }

    public static void SetActivity(Activity appActivity) {
        PxInputSystem.ResetActivity(appActivity);
    }

    public static PxView CreatePxView(Context context, int sceneWidth, int sceneHeight) {
        return new PxView(context, sceneWidth, sceneHeight);
    }

    public static PxViewHD CreatePxViewHD(Context context, int sceneWidth, int sceneHeight) {
        return new PxViewHD(context, sceneWidth, sceneHeight);
    }

    //嵌入式引擎
    public static int EngineOpenPage(int nViewId, String pageName, String msg, String openSchema, String jsonOptions, String szOutExtra)
    {
        return PxEbdNative.nativeEngineOpenPage(nViewId, pageName, msg, openSchema, jsonOptions, szOutExtra);
    }
    public static int EngineClosePage(int nViewId)
    {
        return PxEbdNative.nativeEngineClosePage(nViewId);
    }
    public static int EnginePostMessage(int nViewId, String msg)
    {
        return PxEbdNative.nativeEnginePostMessage(nViewId, msg);
    }

    public interface EngineCallBack {
        void onMessage(int nViewId, String msg);
        void onLoadComplete(int nViewId, String pageId, int nTime);
        void onClose(int nViewId);
    }
    private static EngineCallBack g_engineCallBack;
    public static void SetOnEngineMessageDelegate(EngineCallBack callBack)
    {
        g_engineCallBack = callBack;
    }
    // Dispatches engine messages to the registered callback on the main thread
    @SuppressWarnings("unused")
    public static void OnEngineMessage(int nViewId, int nViewType, int nParam, String msg)
    {
        if ( g_engineCallBack != null )
        {
            if ( nViewType == 0 )
            {
                if(PxEbdNative.IsInMainThread())
                {
                    g_engineCallBack.onMessage(nViewId, msg);
                }
                else
                {
                    PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall(){
                        public int CallInMainUI()
                        {
                            g_engineCallBack.onMessage(nViewId, msg);
                            return 0;
                        }
                    });
                }
            }
            else if ( 1 == nViewType )
            {
                if(PxEbdNative.IsInMainThread())
                {
                    g_engineCallBack.onLoadComplete(nViewId, msg, nParam);
                }
                else
                {
                    PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall(){
                        public int CallInMainUI()
                        {
                            g_engineCallBack.onLoadComplete(nViewId, msg, nParam);
                            return 0;
                        }
                    });
                }
            }
            else if ( 2 == nViewType )
            {
                if(PxEbdNative.IsInMainThread())
                {
                    g_engineCallBack.onClose(nViewId);
                }
                else
                {
                    PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall(){
                        public int CallInMainUI()
                        {
                            g_engineCallBack.onClose(nViewId);
                            return 0;
                        }
                    });
                }
            }

        }
    }

    /**
     * Ticks native code and posts the next tick after g_nInterval, giving about 50 ticks per
     * second at 20 ms; the chain ends once g_bStartUp is false.
     */
    private static void RunTick() {
        if (IsStartUp()) {
            PxEbdNative.PxNative_Tick();
            if (g_tickTimer != null) {
                g_tickTimer.postDelayed(g_runnable, g_nInterval);
            }
        }
    }

    //===============Script VM===============
    public static PxEmbdScriptVM CreatePxVM(PxEbdScriptVMListener listener) {
        return new PxEmbdScriptVM(listener);
    }

    /**
     * The listener is used only when the VM is created and is ignored on later calls. Creation
     * loads the entrance script and expects "ok" to "ready" within 5000 ms; on any other reply the
     * VM is destroyed and null is returned, so the next call tries again.
     */
    public static PxEmbdScriptVM getMetaVM(PxEbdScriptVMListener listener) {
        if (g_pxMetaVM == null) {
            g_pxMetaVM = new PxEmbdScriptVM(listener);
            g_pxMetaVM.DoFile("asset://metaJs/applet_loader_entrance");
            String response = g_pxMetaVM.SendMessage("ready", 5000);
            if (!"ok".equals(response)) {
                g_pxMetaVM.Destroy();
                g_pxMetaVM = null;
                PxLog.Error("Create MetaVM failed " + response);
            }
        }
        return g_pxMetaVM;
    }

    /**
     * Returns null when not started, when the meta VM cannot be created, or when the VM gives no
     * reply.
     */
    public static String HotUpdate(String requestQuery, int nTimeoutMillisecond) {
        String response = null;
        if (IsStartUp()) {
            PxEmbdScriptVM metaVm = getMetaVM(null);
            if (metaVm != null) {
                response = g_pxMetaVM.SendMessage(requestQuery, nTimeoutMillisecond);
            }
        } else {
            PxLog.Error("not startup!!!");
        }

        return response;
    }

    public static boolean IsStartUp() {
        return g_bStartUp;
    }

    public static String GetCachePath() {
        return g_cachePath;
    }

    public static float GetDPIRatio() {
        return g_dpiRatio;
    }

    public static String GetDefaultFontPath() {
        return g_defaultFontPath;
    }

    /**
     * Native startup result meaning an engine already started the runtime.
     */
    private static final int errcode_has_startup_by_engine = 1;
    public static final int errcode_not_in_main_thread = -2;
    public static final int errcode_is_not_startup = -3;
    private static PxEbdNativeListener g_PxEbdNativeImp;

    public enum PxEmbeddedType{
        PxEmbeddedError,
        PxEmbeddedEngine,
        PxEmbeddedNative
    }
    public static PxEmbeddedType g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedError;

    private static boolean g_bStartUp;
    private static Runnable g_runnable;
    private static Handler g_tickTimer;
    private static WeakReference<Context> g_applicationContext;
    /**
     * Delay between ticks in RunTick.
     */
    private static int g_nInterval = 20; //ms
    /**
     * Whole-number ratio set in StartUp; read as a float by GetDPIRatio.
     */
    private static int g_dpiRatio;
    private static String g_cachePath = null;
    /**
     * Font name to file path, filled by AddNativeFontByPath and AddFontByPath and read by
     * HasCustomFont and GetCustomFontPath.
     */
    private static Map<String, String> g_customFontMap = new HashMap<>();  //存到map里
    private static PxEmbdScriptVM g_pxMetaVM = null;

    /**
     * Stays "" until SetDefaultFont names a font that was registered here.
     */
    private static String g_defaultFontPath = "";
}
