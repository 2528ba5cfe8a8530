/*
 * Provides the static entry point of the SDK: most public calls first pass a main-thread and state
 * check in preCheck, then drive the embedded engine (PxEmbeddedMgr, PxView, PxEmbdScriptVM) and
 * OpenPlatform. The expected order is setActivity, then initialize or initializeStandalone, both
 * of which end in internalInitialize to read the config, start the engine and set up logging, then
 * open to load the JS SDK script, after which app calls such as openApp, sendMessageToApp and
 * closeApp work. Shared static flags record whether the SDK is initialized, whether the JS SDK is
 * opened, and whether the script has reported itself initialized. The mode chooses between the
 * Gamelet path and the Standalone path, where createStandalonePxView, openUrl and
 * sendMessageToView work on PxView directly and verify a native auth key. deinitialize closes the
 * JS SDK if it is open and clears the cached state.
 */
package com.rallaria.gamelet.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.PxEbdScriptVMListener;
import com.pelronix.embedded.PxEmbdScriptVM;
import com.pelronix.embedded.PxEmbeddedMgr;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.PxLogListener;
import com.pelronix.embedded.PxView;
import com.pelronix.embedded.PxViewListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the API for using Gamelet SDK.
 */
public class GameletAPI {
    static {
        // Both native libraries load when the class is first initialized, so the native methods
        // declared near the end of the class can link; if either library is missing, that first
        // use throws.
        System.loadLibrary("GameletAPI");
        System.loadLibrary("pxauth");
    }

    private static final String SDK_TAG = "GameletSDK";
    /**
     * The Activity is held weakly so the SDK does not keep it alive. getActivity and
     * getApplicationContext dereference these fields without a null check, so setActivity must run
     * before anything that uses them.
     */
    private static WeakReference<Activity> gActivity = null;
    private static WeakReference<Context> gApplicationContext = null;

    /**
     * Holds the general.serverConfig object from config.json, keyed by each environment's numeric
     * value written as a string. internalInitialize sets it, and isProductEnv and getEnvName read
     * it.
     */
    private static JSONObject gServerConfig = null;
    private static PxEmbdScriptVM gJsSdkVM = null;
    /**
     * Becomes true only at the very end of a successful internalInitialize, and deinitialize
     * clears it.
     */
    private static boolean gIsInitialized = false;
    /**
     * Set by open once the script VM has loaded the core script; close clears it.
     */
    private static boolean gIsJsSdkOpened = false;
    /**
     * Becomes true only when the script sends S2E_SDK_INITIALIZED through
     * OnMessageToEntryDelegate. Calls that talk to the JS SDK need this flag and gIsJsSdkOpened
     * together.
     */
    private static boolean gIsJsSdkInitialized = false;
    /**
     * initialize forces Gamelet and initializeStandalone forces Standalone; the standalone view
     * calls refuse to work in any other mode.
     */
    private static EGameletMode gMode = EGameletMode.Gamelet;
    /**
     * Raw config JSON text. setConfig may set it before initialization; otherwise
     * internalInitialize loads it from the bundled asset.
     */
    private static String gConfig = null;
    /**
     * The key passed to NativeInitPxAuth. It is kept so that later calls can verify it and
     * deinitialize can release it.
     */
    private static String gAuthKey = null;
    /**
     * Stays null until initialization, then lists each font name for which addFont got a zero
     * result.
     */
    private static List<String> gFontNameList = null;

    /**
     * Checks whether the Gamelet SDK is in a good condition.
     * @param functionName the current API name.
     * @param needCheckInitialized the status of initialization.
     * @param needCheckIsJsSdkOpened the status of open.
     * @param needCheckActivity the activity.
     * @param args args to check it.
     */
    private static EGameletErrorCode preCheck(String functionName, boolean needCheckInitialized,
                                              boolean needCheckIsJsSdkOpened, boolean needCheckActivity,
                                              Object... args) {
        Logger.debug("[Entry Trace] call %s", functionName);

        // The checks run in a fixed order and the first one that fails decides the code. The
        // thread check comes first, so a call from a worker thread returns NotInMainThread even
        // when other conditions fail too.
        if (!GameletUtil.isInMainThread()) {
            Logger.critical("call in non-main thread");
            return EGameletErrorCode.NotInMainThread;
        }

        if (needCheckInitialized && !gIsInitialized) {
            Logger.critical("not initialized");
            return EGameletErrorCode.NotInitialized;
        }

        if (needCheckIsJsSdkOpened) {
            // Both flags are required: the VM can be opened while the script has not yet reported
            // S2E_SDK_INITIALIZED, and in that state calls still get NotOpened.
            if (!gIsJsSdkOpened || !gIsJsSdkInitialized) {
                Logger.critical("JS SDK is not opened or initialized");
                return EGameletErrorCode.NotOpened;
            }
        }

        if (needCheckActivity) {
            // The referent is checked as well as the reference, because the weakly held Activity
            // may already have been collected.
            if (gActivity == null || gActivity.get() == null) {
                Logger.critical("gActivity is null");
                return EGameletErrorCode.ContextIsNull;
            }
        }
        // Through the varargs, each caller lists only the arguments that must be non-null. The
        // logged index is zero-based within that list; for example, openApp(view, null, param)
        // logs arg 1.
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                Logger.critical("arg %d is null", i);
                return EGameletErrorCode.InvalidArgs;
            }
        }
        return EGameletErrorCode.Success;
    }

    /**
     * Checks whether the Gamelet env is in the product env.
     * @param env the env of GameletAPI.
     * @return whether it is the product env.
     */
    private static boolean isProductEnv(EGameletEnvironment env) {
        try {
            // Looks the environment up by its value as a string; for example, an env whose value
            // is 2 reads serverConfig["2"].isProductEnv. A missing entry or key is logged and
            // yields false, and open then picks the Debug log level.
            return gServerConfig.getJSONObject(Integer.toString(env.getValue())).getBoolean("isProductEnv");
        } catch (JSONException e) {
            Logger.critical("isProductEnv failed, error: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Gets the string name of the Gamelet env.
     * @param env the env of GameletAPI.
     * @return the name of the Gamelet env.
     */
    private static String getEnvName(EGameletEnvironment env) {
        try {
            // A missing entry yields an empty name, which only appears in open's log line.
            return gServerConfig.getJSONObject(Integer.toString(env.getValue())).getString("name");
        } catch (JSONException e) {
            Logger.critical("getEnvName failed, error: %s", e.getMessage());
            return "";
        }
    }

    /**
     * Initializes the Gamelet SDK.
     * @param gameletInitArgs some params for initialization.
     * @return the result of initialization.
     */
    public static int internalInitialize(GameletInitArgs gameletInitArgs) {
        // Only the thread and the Activity are checked here; the caller has already checked its
        // own arguments.
        EGameletErrorCode functionResult = preCheck("internalInitialize", false,
                false, true);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        // After one success, repeat calls return Success and skip every step. A failed attempt
        // leaves the flag false, so the next call runs the whole sequence again.
        if (gIsInitialized) {
            return EGameletErrorCode.Success.getValue();
        }

        // Logs go to <external files>/GameletSDK/logs, settings are read from <external
        // files>/GameletSDK/settings/settings.txt, and the cache lives in <external
        // cache>/GameletSDK.
        String externalFilesDir = GameletUtil.getExternalFilesDir(getApplicationContext());
        String externalCacheDir = GameletUtil.getExternalCacheDir(getApplicationContext());

        File logPath = new File(new File(externalFilesDir, SDK_TAG), "logs");
        File cachePath = new File(externalCacheDir, SDK_TAG);
        // Logger is set up before the other steps so that later failures in this method can be
        // logged.
        Logger.initialize(logPath.getAbsolutePath(), 3.0f, SDK_TAG);
        File settingPath = new File(new File(externalFilesDir, SDK_TAG),"settings");
        UserSettings.loadFromFile(new File(settingPath, "settings.txt").getAbsolutePath());

        // set cache path
        OpenPlatform.SetCachePath(cachePath.getAbsolutePath());

        Logger.debug("[Entry Trace] call %s", "initialize");

        // The engine has to start before its log listener is attached and before fonts or views
        // are used. A nonzero engine code is returned to the caller unchanged, not mapped to an
        // EGameletErrorCode.
        int ret = PxEmbeddedMgr.StartUp(getActivity(), 0, true);
        if (ret != 0) {
            Logger.critical("PxEmbeddedMgr.StartUp failed, ret: %d", ret);
            return ret;
        }

        /** config log module **/
        PxLog.SetLogSwitch(true);
        // Forwards engine log lines to Logger by level, and drops levels other than the four that
        // are handled. The level integer indexes EPxLogLevel.values(), so it has to match that
        // enum's declaration order.
        PxLog.AddLogListener(new PxLogListener() {
            @Override
            public void Log(int pxLogGroup, int pxLogLvl, String strLog) {
                switch (EPxLogLevel.values()[pxLogLvl]) {
                    case EPxLogLog:
                    case EPxLogDebug:
                        Logger.debug("PxEmbdMgr, LogGroup: %d: %s", pxLogGroup, strLog);
                        break;
                    case EPxLogError:
                        Logger.error("PxEmbdMgr, LogGroup: %d: %s", pxLogGroup, strLog);
                        break;
                    case EPxLogWarn:
                        Logger.warning("PxEmbdMgr, LogGroup: %d: %s", pxLogGroup, strLog);
                        break;
                }

                // Script-group errors are also reported to the JS SDK through callInMainThread.
                // canCallJsSDK is checked when the task runs, so a report that arrives after close
                // is dropped.
                if (pxLogGroup == EPxLogGroup.EPxLogGroupScript.ordinal()
                        && pxLogLvl == EPxLogLevel.EPxLogError.ordinal()) {
                    // Report script errors to the JS SDK.
                    GameletUtil.callInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (canCallJsSDK()) {
                                OpenPlatform.ReportScriptError(strLog);
                            }
                        }
                    });
                }
            }
        });

        // Config text given to setConfig before initialization takes precedence over the bundled
        // asset.
        if (gConfig == null) {
            gConfig = GameletUtil.readAssetFile(getApplicationContext(), "openplatform/config.json");
        }

        if (gConfig == null) {
            Logger.critical("read gamelet config failed");
            return EGameletErrorCode.ConfigFileNotFound.getValue();
        }

        // Only Gamelet mode pushes the config to OpenPlatform. Standalone mode still parses the
        // text below for serverConfig.
        if (gMode == EGameletMode.Gamelet) {
            int setConfigRet = OpenPlatform.SetConfig(gConfig);
            if (setConfigRet != 0) {
                Logger.critical("OPLAT_SetConfig error: %d", setConfigRet);
                return EGameletErrorCode.SetConfigFileError.getValue();
            }
        }

        // A failure to set the entry info is only logged; initialization goes on.
        try {
            JSONObject entryInfo = new JSONObject();
            entryInfo.put("entryType", "AndroidApp");
            entryInfo.put("entryVersion", Build.VERSION.RELEASE);
            OpenPlatform.SetEntryInfo(entryInfo.toString());
        } catch (JSONException e) {
            Logger.critical("set entry info failed, error: %s", e.getMessage());
        }

        JSONObject configObject;
        try {
            // JSON that does not parse, or that lacks general.serverConfig, ends initialization
            // with ConfigFileDecodeError and leaves gIsInitialized false.
            configObject = new JSONObject(gConfig);
            gServerConfig = configObject.getJSONObject("general").getJSONObject("serverConfig");
        } catch (JSONException e) {
            Logger.critical("decode gamelet config error: %s", e.getMessage());
            return EGameletErrorCode.ConfigFileDecodeError.getValue();
        }

        /** log debug info **/
        try {
            // gameName is read only so it can be logged; a missing name is just a warning.
            String gameName = configObject.getJSONObject("info").getString("gameName");
            Logger.debug("gamaName in config.json: %s", gameName);
        } catch (JSONException e) {
            Logger.warning("get gameName from config.json failed, error: %s", e.getMessage());
        }

        // The list is created here so addFont can append to it; deinitialize sets it back to null.
        gFontNameList = new ArrayList<>();
        // OpenPlatform, GameDelegate and ViewManager are set up in this order, and deinitialize
        // tears them down. GameDelegate receives the init args, which are null on the standalone
        // path.
        OpenPlatform.Initialize();
        GameDelegate.initialize(gameletInitArgs);
        ViewManager.initialize(getActivity());

        Logger.debug("[Entry Trace] Gamelet SDK initialized");
        // The flag is set last, so every earlier return leaves the SDK uninitialized.
        gIsInitialized = true;
        return EGameletErrorCode.Success.getValue();
    }

    /**
     * Handles a message from the JS SDK to the entry.
     * @param message the message in JSON.
     * @return the result of handling.
     */
    private static int OnMessageToEntryDelegate(String message) {
        Logger.debug("[Entry Trace] OnMessageToEntry: %s", message);
        JSONObject jsobject;
        try {
            jsobject = new JSONObject(message);

            // Return codes: 0 means handled, -1 means malformed JSON or a missing field, -2 means
            // CGI processing reported failure, and -3 means a command other than the two handled
            // here.
            int cmdInt = jsobject.getInt("cmd");
            EGameletCMD gameletCmd = EGameletCMD.fromValue(cmdInt);

            switch (gameletCmd){
                case S2E_SDK_INITIALIZED:
                    // This is the only place where the JS SDK is marked initialized, which lets
                    // preCheck's opened check pass.
                    gIsJsSdkInitialized = true;
                    break;
                case S2E_ON_CGI_PROCESS_COMPLETE:
                    JSONObject args = jsobject.getJSONObject("args");
                    boolean isOk = args.getBoolean("isOk");
                    if (!isOk) {
                        Logger.error("OnMessageToEntry Error, arg isOk is false, msg: %s", message);
                        return -2;
                    }
                    // The isLogEnable field switches logging as a whole: true gives Debug level
                    // with logging on, and false gives Error level with logging off.
                    boolean isLogEnabled = args.getBoolean("isLogEnable");
                    if (isLogEnabled) {
                        Logger.setLogLevel(Logger.LogLevel.Debug);
                        Logger.setLogEnabled(true);
                    } else {
                        Logger.setLogLevel(Logger.LogLevel.Error);
                        Logger.setLogEnabled(false);
                    }
                    break;
                default:
                    Logger.error("OnMessageToEntry Error, invalid cmd: %d, msg: %s", cmdInt, message);
                    return -3;
            }
            return 0;
        } catch (JSONException e) {
            Logger.error("OnMessageToEntry Error, message: %s, err: %s", message, e.getMessage());
            return -1;
        }
    }

    /**
     * Both accessors rely on setActivity having run; before that, the reference field is still
     * null.
     */
    static Context getApplicationContext() {
        return gApplicationContext.get();
    }

    static Activity getActivity() {
        return gActivity.get();
    }

    /**
     * Injects the running activity into GameletAPI.
     * @param activity the running Activity.
     * @return the result of this API.
     */
    public static int setActivity(Activity activity) {
        EGameletErrorCode functionResult = preCheck("setActivity", false,
                false, false);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        // Replaces any earlier Activity. The application context is stored separately for
        // directory and asset lookups.
        gActivity = new WeakReference<>(activity);
        gApplicationContext = new WeakReference<>(activity.getApplicationContext());
        // The engine gets the same Activity, so it stays in step with the SDK's reference.
        PxEmbeddedMgr.SetActivity(activity);

        return EGameletErrorCode.Success.getValue();
    }

    /**
     * Injects some parameters into GameletAPI.
     * @param gameletInitArgs some parameters.
     * @return the result of this API.
     */
    public static int initialize(GameletInitArgs gameletInitArgs) {
        // Requires non-null init args and a live Activity. The mode is set before
        // internalInitialize, so when the SDK is already initialized the mode still changes while
        // internalInitialize returns early.
        EGameletErrorCode functionResult = preCheck("initialize", false,
                false, true, gameletInitArgs);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }
        gMode = EGameletMode.Gamelet;
        NativeInitializeJNIEnvironment();
        return GameletAPI.internalInitialize(gameletInitArgs);
    }

    /**
     * Closes the Gamelet SDK and frees it.
     * @return the result of this API.
     */
    public static int deinitialize() {
        EGameletErrorCode functionResult = preCheck("deinitialize", false,
                false, false);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        // The JS SDK and its views are closed before the engine shuts down.
        if (gIsJsSdkOpened) {
            close();
        }
        gIsInitialized = false;

        // The guard lets deinitialize finish even when StartUp never ran or failed.
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }

        OpenPlatform.Deinitialize();
        ViewManager.deinitialize();
        GameDelegate.deinitialize();
        Logger.deinitialize();

        // clear all cached state
        gServerConfig = null;
        gConfig = null;
        // Releases the native auth state that initializeStandalone created.
        if (gAuthKey != null) {
            NativeDestroyPxAuth(gAuthKey);
            gAuthKey = null;
        }
        gFontNameList = null;

        // The JNI environment is torn down last, the reverse of initialize. The Activity
        // references and gMode are kept, so initialize can run again without another setActivity.
        NativeDeinitializeJNIEnvironment();

        return EGameletErrorCode.Success.getValue();
    }

    /**
     * Opens the JS SDK.
     * @param env the Gamelet env.
     * @param userData current user info which it gave by user himself.
     * @return the result of this API.
     */
    public static int open(EGameletEnvironment env, String userData) {
        // Requires initialization and a non-null userData. While the JS SDK is already opened, a
        // call returns Success without reloading anything.
        EGameletErrorCode functionResult = preCheck("open", true, false,
                true, userData);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }
        if (gIsJsSdkOpened) {
            return EGameletErrorCode.Success.getValue();
        }

        // set log level by environment
        if (isProductEnv(env)) {
            Logger.setLogLevel(Logger.LogLevel.Error);
        } else {
            Logger.setLogLevel(Logger.LogLevel.Debug);
        }

        Logger.debug("[Entry Trace] open JS SDK, env: %d, name: %s, userData: %s", env.getValue(),
                getEnvName(env), userData);
        // OpenPlatform gets the environment and user data before the core script runs in a new VM.
        OpenPlatform.OpenJsSdk(env.getValue(), userData);

        // The VM listener only forwards script messages to the engine log and ignores every other
        // callback.
        gJsSdkVM = new PxEmbdScriptVM(new PxEbdScriptVMListener() {
            @Override
            public void OnOpen(String url, String data, String originUrl, boolean isPreload) {

            }
            @Override
            public void OnMessage(String msg) {
                PxLog.Log(msg);
            }
            @Override
            public void OnLoadComplete(String url, boolean isSuccess) {
            }
            @Override
            public void OnInternalError(int errorType, String msg) {
            }
            @Override
            public void OnClose() {
            }
        });

        gJsSdkVM.DoFile("asset://openplatform/gameletcore.bin");

        // The JS SDK counts as opened from here, but calls that need it still get NotOpened until
        // the script sends S2E_SDK_INITIALIZED.
        gIsJsSdkOpened = true;
        return EGameletErrorCode.Success.getValue();
    }

    /**
     * Closes all the views and the JS SDK.
     * @return the result of this API.
     */
    public static int close() {
        // There is no initialization check, so deinitialize can call this. When the JS SDK is not
        // opened, the call does nothing and returns Success.
        EGameletErrorCode functionResult = preCheck("close", false, false,
                false);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }
        if (!gIsJsSdkOpened) {
            return EGameletErrorCode.Success.getValue();
        }

        try {
            // Views close first, then the flags are cleared and the VM is destroyed. CloseJsSdk is
            // sent only if the script had reported itself initialized.
            ViewManager.closeAll();

            gIsJsSdkOpened = false;
            if (gIsJsSdkInitialized) {
                OpenPlatform.CloseJsSdk();
                gIsJsSdkInitialized = false;
            }

            gJsSdkVM.Destroy();
            gJsSdkVM = null;

            return EGameletErrorCode.Success.getValue();
        } catch (Exception e) {
            // Any exception becomes InternalError; flags cleared before the throw stay cleared.
            Logger.critical("close gamelet sdk failed: %s", e.getMessage());
            return EGameletErrorCode.InternalError.getValue();
        }
    }

    /**
     * Creates a view with the given size.
     * @param w width.
     * @param h height.
     * @return the view instance.
     */
    public static View createPxView(int w, int h) {
        // A failed check gives null rather than an error code. Unlike openApp, this call does not
        // need the JS SDK opened.
        EGameletErrorCode functionResult = preCheck("createPxView", true, false,true);
        if (functionResult != EGameletErrorCode.Success) {
            return null;
        }

        Logger.debug("[Entry Trace] width: %d, height:%d", w, h);
        return ViewManager.createPxView(getActivity(), w, h);
    }

    /**
     * Opens the app with the given params.
     * @param view the view to show the app in.
     * @param appId id of the app.
     * @param openParam the open params.
     * @return the result of this API.
     */
    public static int openApp(View view, String appId, String openParam) {
        // All three arguments must be non-null. appPage is index unless openParam is a JSON object
        // with an appPage field; a blank openParam skips parsing, and text that is not JSON
        // returns InvalidArgs.
        EGameletErrorCode functionResult = preCheck("openApp", true,
                true, true, view, appId, openParam);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] appId: %s, openArgs: %s", appId, openParam);
        String appPage = "index";
        try {
            if (!openParam.trim().isEmpty()) {
                JSONObject paramJsonObject = new JSONObject(openParam);
                if (paramJsonObject.has("appPage")) {
                    appPage = paramJsonObject.getString("appPage");
                }
            }
        } catch (JSONException e) {
            return EGameletErrorCode.InvalidArgs.getValue();
        }

        // If the page is already bound, a hidden app is shown again through setAppVisibility and a
        // visible one yields AppAlreadyLoaded. OpenPlatform.OpenApp is not called in either case.
        if (ViewManager.isAppPageExist(appId, appPage)) {
            if (!ViewManager.isAppVisible(appId)) {
                return setAppVisibility(appId, true);
            } else {
                return EGameletErrorCode.AppAlreadyLoaded.getValue();
            }
        }

        // The page is bound to the caller's view before OpenPlatform is asked to open the app, and
        // OpenPlatform's code is returned as is.
        ViewManager.bindAppIdAndPage(appId, appPage, view);
        return OpenPlatform.OpenApp(appId, openParam);
    }

    /**
     * Works like the other overload, but instead of taking a caller's view it has ViewManager
     * create and place a view wrapper from viewInfo's position and size; parsing and the
     * already-open checks are the same.
     */
    public static int openApp(String appId, String openParam, ViewInfo viewInfo) {
        EGameletErrorCode functionResult = preCheck("openApp", true,
                true, true, appId, openParam);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] appId: %s, openArgs: %s, x: %d, y: %d, width: %d, height: %d",
                appId, openParam, viewInfo.x, viewInfo.y, viewInfo.width, viewInfo.height);
        String appPage = "index";
        try {
            if (! openParam.trim().isEmpty()) {
                JSONObject paramJsonObject = new JSONObject(openParam);
                if (paramJsonObject.has("appPage")) {
                    appPage = paramJsonObject.getString("appPage");
                }
            }
        } catch (JSONException e) {
            return EGameletErrorCode.InvalidArgs.getValue();
        }

        if (ViewManager.isAppPageExist(appId, appPage)) {
            if (!ViewManager.isAppVisible(appId)) {
                return setAppVisibility(appId, true);
            } else {
                return EGameletErrorCode.AppAlreadyLoaded.getValue();
            }
        }

        ViewManager.generatePxViewWrapper(appId, appPage, viewInfo.x, viewInfo.y,
                viewInfo.width, viewInfo.height, true);
        return OpenPlatform.OpenApp(appId, openParam);
    }

    /**
     * Sets appId visible or not.
     * @param appId id of the app.
     * @param visible set visible or not.
     * @return the result of this API.
     */
    public static int setAppVisibility(String appId, boolean visible) {
        EGameletErrorCode functionResult = preCheck("setAppVisibility", true, true,
                true, appId);
        if (functionResult != EGameletErrorCode.Success){
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] appId: %s, visible: %b", appId, visible);
        // The app is notified only when ViewManager reports success, with type onSetVisibility and
        // content "1" or "0". If the notification throws, that is only logged and the visibility
        // result is still returned.
        int ret = ViewManager.setAppVisibility(appId, visible);

        if (ret == EGameletErrorCode.Success.getValue()){
            try {
                JSONObject message = new JSONObject();
                message.put("type", "onSetVisibility");
                message.put("content", visible ? "1" : "0");
                sendMessageToApp(appId, message.toString());
            } catch (Exception e) {
                Logger.error("setAppVisibility sendMessageToApp %s exception, error %s",
                        appId, e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Closes the app.
     * @param appId id of the app.
     * @return the result of this API.
     */
    public static int closeApp(String appId) {
        EGameletErrorCode functionResult = preCheck("closeApp", true, true,
                true, appId);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] appId: %s", appId);
        // OpenPlatform's code is returned unchanged.
        return OpenPlatform.CloseApp(appId);
    }

    /**
     * Sends a message to the app.
     * @param appId id of the app.
     * @param msg the message.
     * @return the result of this API.
     */
    public static int sendMessageToApp(String appId, String msg) {
        EGameletErrorCode functionResult = preCheck("sendMessageToApp", true, true,
                true, appId, msg);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] appId: %s, msg: %s", appId, msg);
        try {
            // Wraps msg in an envelope {cmd, toAppID, args}, where args holds the caller's text as
            // a string value and is not parsed; for example, msg {"a":1} becomes
            // "args":"{\"a\":1}".
            JSONObject messageObject = new JSONObject();
            messageObject.put("cmd", EGameletCMD.G_SEND_MESSAGE_TO_APP.getValue());
            messageObject.put("toAppID", appId);
            messageObject.put("args", msg);

            OpenPlatform.SendMessageToApp(messageObject.toString());
            return EGameletErrorCode.Success.getValue();
        } catch (Exception e) {
            Logger.error("sendMessageToApp %s failed, error %s", appId, e.getMessage());
            return EGameletErrorCode.InternalError.getValue();
        }
    }

    /**
     * Refreshes user data.
     * @param userData the user data which user gave to Gamelet.
     * @return the result of this API.
     */
    public static int refreshUserData(String userData) {
        EGameletErrorCode functionResult = preCheck("refreshUserData", true, true,
                true, userData);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] userData: %s", userData);
        // Passes the data straight to OpenPlatform and always reports Success.
        OpenPlatform.RefreshUserData(userData);
        return EGameletErrorCode.Success.getValue();
    }

    /**
     * Adds a font from an asset path.
     * @param fontName name of the font.
     * @param path path of the font.
     * @return the result of this API.
     */
    public static int addFont(String fontName, String path) {
        EGameletErrorCode functionResult = preCheck("addFont", true, false,
                true, fontName, path);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        int ret = PxEmbeddedMgr.AddFontByPath(0, fontName, "asset://" + path, true);
        if (ret == 0) {
            gFontNameList.add(fontName);
        }

        Logger.debug("[Entry Trace] addFont, fontName: %s, fontPath: %s, ret: %d", fontName, path, ret);
        return ret;
    }

    /**
     * Sets the default font.
     * @param fontName name of the font.
     * @return the result of this API.
     */
    public static int setDefaultFont(String fontName) {
        EGameletErrorCode functionResult = preCheck("setDefaultFont", true, false,
                true, fontName);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        // The name is not checked against gFontNameList; the engine's code is returned unchanged.
        int ret = PxEmbeddedMgr.SetDefaultFont(fontName);
        Logger.debug("[Entry Trace] setDefaultFont, fontName: %s, ret: %d", fontName, ret);
        return ret;
    }

    /**
     * Stores config text for the next initialization, or pushes it to OpenPlatform at once when
     * already initialized; a null argument reloads the bundled asset. It returns 0 when the text
     * is only stored, and gServerConfig is not parsed again, so environment lookups keep the
     * values read during initialization.
     */
    public static int setConfig(String configStr) {
        EGameletErrorCode functionResult = preCheck("setConfig", false, false,
                true);
        if (functionResult != EGameletErrorCode.Success)
            return functionResult.getValue();

        if (configStr == null) {
            configStr = GameletUtil.readAssetFile(getApplicationContext(), "openplatform/config.json");
        }

        int ret = 0;
        GameletAPI.gConfig = configStr;
        if (gIsInitialized) {
            ret = OpenPlatform.SetConfig(configStr);
        }

        Logger.debug("[Entry Trace] setConfig, config: %s, ret: %d", configStr, ret);
        return ret;
    }

    /**
     * Gets font list.
     * @return list of the fonts.
     */
    public static List<String> getFontNameList() {
        if (gFontNameList != null) {
            // Returns a read-only view of the live list, so later addFont calls show through it.
            // Before initialization or after deinitialize, an empty list comes back.
            return Collections.unmodifiableList(gFontNameList);
        }
        return Collections.emptyList();
    }

    /**
     * Only the thread is checked. initialize and initializeStandalone set the mode themselves,
     * which replaces any value set here.
     */
    public static int setMode(EGameletMode mode) {
        EGameletErrorCode functionResult = preCheck("setMode", false, false, false);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        gMode = mode;
        return EGameletErrorCode.Success.getValue();
    }

    static boolean canCallJsSDK() {
        // Same condition as preCheck's opened check, but without logging; the script-error
        // listener uses it.
        return gIsJsSdkOpened && gIsJsSdkInitialized;
    }

    /**
     * The Java callers treat a zero from NativeVerifyPxAuth or NativeInitPxAuth as failure and any
     * other value as success.
     */
    private native static int NativeVerifyPxAuth(String authKey);

    private native static int NativeDestroyPxAuth(String cKey);

    private native static int NativeInitPxAuth(String authKey);

    private native static int NativeInitializeJNIEnvironment();

    private native static int NativeDeinitializeJNIEnvironment();

    public static int initializeStandalone (String authKey) {
        // Requires a non-null key and a live Activity.
        EGameletErrorCode functionResult = preCheck("initialize", false,
                false, true, authKey);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        // An SDK that is already initialized returns Success without changing the mode or the key.
        if (gIsInitialized) {
            return EGameletErrorCode.Success.getValue();
        }

        gMode = EGameletMode.Standalone;
        // Any previously held key is released before the new one is initialized.
        if (gAuthKey != null) {
            NativeDestroyPxAuth(gAuthKey);
        }

        gAuthKey = authKey;
        int ret = NativeInitPxAuth(authKey);
        // A zero result clears the stored key and returns InternalError before any initialization
        // step runs.
        if (ret == 0) {
            gAuthKey = null;
            return EGameletErrorCode.InternalError.getValue();
        }
        NativeInitializeJNIEnvironment();
        // No init args exist on this path, so GameDelegate receives null.
        return GameletAPI.internalInitialize(null);
    }

    /**
     * After the checks pass and the stored key verifies in Standalone mode, builds a PxView
     * directly, bypassing ViewManager; any failed check gives null. The engine listener forwards
     * only close, message, destroy and load-complete events to the caller's listener, and answers
     * null to confirm and prompt.
     */
    public static View createStandalonePxView(int w, int h, PxViewEventListener eventListener) {
        EGameletErrorCode functionResult = preCheck("createStandalonePxView", true, false,
                true);
        if (functionResult != EGameletErrorCode.Success) {
            return null;
        }

        // The auth check comes before the mode check, so an unverified key returns null whatever
        // the mode.
        if (NativeVerifyPxAuth(gAuthKey) == 0) {
            Logger.error("not authorized");
            return null;
        }

        Logger.debug("[Entry Trace] width: %d, height:%d", w, h);

        if (gMode != EGameletMode.Standalone) {
            Logger.critical("createStandalonePxView failed, invalid mode");
            return null;
        }
        PxView pxView = new PxView(getActivity(), w, h);
        pxView.SetPxListener(new PxViewListener() {
            @Override
            public Boolean OnEventConfirm(String strData) {
                return null;
            }

            @Override
            public void OnEventAlert(String strData) {
            }

            @Override
            public String OnEventPrompt(String sMessage, String sDefVal) {
                return null;
            }

            @Override
            public void OnEventClose() {
                eventListener.OnEventClose();
            }

            @Override
            public void OnMessage(String strData) {
                eventListener.OnMessage(strData);
            }

            @Override
            public void onNeedUpdate(byte[] bytes, int len, int mime) {
            }

            @Override
            public void OnViewDestroy() {
                eventListener.OnViewDestroy();
            }

            @Override
            public void OnViewLoaded(int code, String msg) {
            }

            @Override
            public void OnEventOpen(String url, String target, String features, Boolean replace) {
            }

            @Override
            public void OnLoadComplete(String url, int errcode) {
                eventListener.OnLoadComplete(url, errcode);
            }

            @Override
            public void OnInternalError(int errcode, String errMsg) {

            }

            @Override
            public void OnEventTransform(EPxTransformType type, int x, int y) {
            }

            @Override
            public void OnActiveInput() {
            }

            @Override
            public void OnDeActiveInput() {
            }
        });

        return pxView;
    }

    /**
     * The checks run in order: arguments, view type, mode, then auth. The PxView's page-load code
     * is returned.
     */
    public static int openUrl(View view, String url) {
        EGameletErrorCode functionResult = preCheck("openUrl", true, false,
                true, view, url);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] url: %s", url);
        // Only PxView instances, such as those from createStandalonePxView, are accepted.
        if (! (view instanceof PxView)) {
            return EGameletErrorCode.InvalidArgs.getValue();
        }
        if (gMode != EGameletMode.Standalone) {
            Logger.critical("openUrl failed, invalid mode");
            return EGameletErrorCode.InvalidMode.getValue();
        }
        if (NativeVerifyPxAuth(gAuthKey) == 0) {
            Logger.error("not authorized");
            return EGameletErrorCode.NotAuthorized.getValue();
        }
        return ((PxView) view).PageLoadUrl(url);
    }

    /**
     * Guarded the same way as openUrl, then delivers msg to the page through PageSendMsg and
     * returns that code.
     */
    public static int sendMessageToView(View view, String msg) {
        EGameletErrorCode functionResult = preCheck("openUrl", true, false,
                true, view, msg);
        if (functionResult != EGameletErrorCode.Success) {
            return functionResult.getValue();
        }

        Logger.debug("[Entry Trace] msg: %s", msg);
        if (! (view instanceof PxView)) {
            return EGameletErrorCode.InvalidArgs.getValue();
        }
        if (gMode != EGameletMode.Standalone) {
            Logger.critical("sendMessageToView failed, invalid mode");
            return EGameletErrorCode.InvalidMode.getValue();
        }
        if (NativeVerifyPxAuth(gAuthKey) == 0) {
            Logger.error("not authorized");
            return EGameletErrorCode.NotAuthorized.getValue();
        }
        return ((PxView) view).PageSendMsg(msg);
    }

    /**
     * Skips preCheck, so no thread or state check applies.
     */
    public static EGameletMode getMode() {
        return gMode;
    }
}
