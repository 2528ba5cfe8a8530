/*
 * Static wrapper that drives GameletAPI from the game's activity. setActivity stores the activity.
 * initPandora then posts the SDK setup (activity, callback arguments, fonts and default font) to
 * the UI thread and marks the wrapper initialized. Every later operation posts its work with
 * runOnUiThread and checks the flag there, logging an error instead of acting when there is no
 * activity or no initialization. SDK callbacks arrive through args, which logs each one and
 * forwards it to a native method. deinitialize shuts the SDK down and clears both the activity and
 * the flag, so setActivity must be called again before another initPandora.
 */
package com.sellerex.titan.tencent;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.rallaria.gamelet.api.EGameletEnvironment;
import com.rallaria.gamelet.api.GameletAPI;
import com.rallaria.gamelet.api.GameletInitArgs;
import com.rallaria.gamelet.api.ViewInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Pandora {
    public static final String TAG = "Pandora";
    /**
     * Null until setActivity and reset to null by deinitialize; every operation returns with an
     * error log while it is null.
     */
    private static Activity mainActivity = null;
    /**
     * Set on the calling thread, so it can read true before the posted setup has run. Work that a
     * non-UI caller posts later is queued behind that setup and still finds the SDK initialized.
     */
    private static boolean isInited = false;

    public static void setActivity(Activity activity) {
        Log.i(TAG, "pandora setActivity");
        mainActivity = activity;
    }

    public static void initPandora() {
        Log.i(TAG, "pandora sdk init, mainActivity = " + mainActivity + ", isInited = " + isInited);
        // With no activity nothing happens and the flag stays false, so the call can be repeated
        // after setActivity; after a successful call, repeats do nothing.
        if (mainActivity != null && !isInited) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "pandora sdk init run, mainActivity = " + mainActivity + ", isInited = " + isInited);

                    GameletAPI.setActivity(mainActivity);
                    // args is a static field created during class initialization, which completes
                    // before any static method here runs, so it is non-null by the time this
                    // executes.
                    GameletAPI.initialize(args);
                    // Fonts are registered under names first so that setDefaultFont can select one
                    // of them, here fzlthjt.
                    GameletAPI.addFont("Clash_CN", "font/Clash_CN.ttf");
                    GameletAPI.addFont("SquadLatin-ExtraBold", "font/SquadLatin-ExtraBold.otf");
                    GameletAPI.addFont("fzlthjt", "font/fzlthjt.ttf");
                    GameletAPI.setDefaultFont("fzlthjt");
                }
            });

            isInited = true;
        }
    }

    public static void open(final String userData) {
        Log.i(TAG, "PandoraManager.open userData = " + userData);
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInited) {
                        Log.i(TAG, "pandora open run");
                        // Defaults to Product; any sArea other than 200, 201 or 202 switches to
                        // Test. For example, "201" stays Product and "105" becomes Test.
                        EGameletEnvironment env = EGameletEnvironment.Product;
                        try {
                            JSONObject jsonObject = new JSONObject(userData);
                            String server = jsonObject.getString("sArea");
                            if (!server.equals("200") &&
                                    !server.equals("201") &&
                                    !server.equals("202")) {
                                Log.e(TAG, "PandoraManager.open env test");
                                env = EGameletEnvironment.Test;
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing sArea key is rethrown unchecked on the
                            // UI thread, and GameletAPI.open is not reached.
                            throw new RuntimeException(e);
                        }
                        GameletAPI.open(env, userData);
                    } else {
                        Log.e(TAG, "PandoraManager.open error, PandoraManager is not init");
                    }
                }
            });
        } else {
            Log.e(TAG, "PandoraManager.open error, mainActivity==null");
        }
    }

    public static void openApp(final String appid, final String openargs) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mainActivity is checked again because deinitialize can clear it between the
                    // posting and the run.
                    if (isInited && mainActivity != null) {
                        Log.i(TAG, "pandora openApp appid:" + appid);

                        // A new object, so the shared resource metrics are left as they are.
                        DisplayMetrics metrics = new DisplayMetrics();
                        Display display = mainActivity.getWindowManager().getDefaultDisplay();
                        // getRealMetrics reports the full display size, including system bars,
                        // into the new object.
                        display.getRealMetrics(metrics);

                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;

                        // The view covers the whole screen from the top-left corner; a 1080 by
                        // 2400 display gives ViewInfo(0, 0, 1080, 2400).
                        ViewInfo viewInfo = new ViewInfo(0, 0, width, height);
                        int returnCode = GameletAPI.openApp(appid, openargs, viewInfo);
                        // The return code is logged at error level whatever its value.
                        Log.e(TAG, "PandoraManager.openApp reCode:" + returnCode);
                    } else {
                        Log.e(TAG, "PandoraManager.openApp error, PandoraManager is not init");
                    }
                }
            });
        } else {
            Log.e(TAG, "PandoraManager.openApp error, mainActivity==null");
        }
    }

    public static void setAppVisibility(final String appid, final boolean visible) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInited && mainActivity != null) {
                        Log.i(TAG, "pandora setAppVisibility appid:" + appid + ", visible:" + visible);
                        GameletAPI.setAppVisibility(appid, visible);
                    } else {
                        Log.e(TAG, "PandoraManager.setAppVisibility error, PandoraManager is not init");
                    }
                }
            });
        } else {
            Log.e(TAG, "PandoraManager.setAppVisibility error, mainActivity==null");
        }
    }

    public static void close() {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInited) {
                        Log.i(TAG, "pandora close run");
                        GameletAPI.close();
                    } else {
                        Log.e(TAG, "PandoraManager.close error, PandoraManager is not init");
                    }
                }
            });
        } else {
            Log.e(TAG, "PandoraManager.close error, mainActivity==null");
        }
    }

    public static void closeApp(final String appid) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInited) {
                        Log.i(TAG, "pandora closeApp appid:" + appid);
                        GameletAPI.closeApp(appid);
                    } else {
                        Log.e(TAG, "PandoraManager.closeApp error, PandoraManager is not init");
                    }
                }
            });
        } else {
            Log.e(TAG, "PandoraManager.closeApp error, mainActivity==null");
        }
    }

    public static void sendMessageToApp(final String appid, final String msg) {
        Log.i(TAG, "PandoraManager::SendMessageToApp, appid:" + appid + ",msg:" + msg);
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInited) {
                        int returnCode = GameletAPI.sendMessageToApp(appid, msg);
                        // Zero counts as success and any other value as failure; the outcome is
                        // only logged.
                        if (returnCode != 0) {
                            Log.i(TAG, "PandoraManager::SendMessageToApp fail, returnCode:" + returnCode);
                        } else {
                            Log.i(TAG, "PandoraManager::SendMessageToApp success, returnCode:" + returnCode);
                        }
                    } else {
                        Log.e(TAG, "PandoraManager.sendMessageToApp error, PandoraManager is not init");
                    }
                }
            });
        } else {
            Log.e(TAG, "PandoraManager.sendMessageToApp error, mainActivity==null");
        }
    }

    public static void refreshUserData(final String userData) {
        Log.i(TAG, "PandoraManager::refreshUserData, userData:" + userData);
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isInited) {
                        int returnCode = GameletAPI.refreshUserData(userData);
                        // Same rule as sendMessageToApp: only zero counts as success, and the
                        // result is only logged.
                        if (returnCode != 0) {
                            Log.i(TAG, "PandoraManager::refreshUserData fail, returnCode:" + returnCode);
                        } else {
                            Log.i(TAG, "PandoraManager::refreshUserData success, returnCode:" + returnCode);
                        }
                    } else {
                        Log.e(TAG, "PandoraManager.refreshUserData error, PandoraManager is not init");
                    }
                }
            });
        } else {
            Log.e(TAG, "PandoraManager.refreshUserData error, mainActivity==null");
        }
    }

    public static void deinitialize() {
        // Runs on the calling thread rather than being posted, and does nothing unless initPandora
        // has set the flag.
        if (isInited) {
            Log.i(TAG, "pandora deinitialize");
            GameletAPI.deinitialize();
            mainActivity = null;
            isInited = false;
        }
    }

    /**
     * Each callback logs, forwards its data to the matching native method and returns 0 whatever
     * the native side does.
     */
    private static GameletInitArgs args = new GameletInitArgs() {
        @Override
        public int OnSDKMessageDelegate(String message) {
            Log.i(TAG, "pandora message:" + message);
            nOnSDKMessageDelegate(message);
            return 0;
        }

        @Override
        public int OnRefreshUserDataDelegate() {
            Log.i(TAG, "OnRefreshUserDataDelegate");
            nOnRefreshUserDataDelegate();
            return 0;
        }

        @Override
        public int OnViewCreatedDelegate(String appid, String windowInfo) {
            Log.i(TAG, "OnViewCreatedDelegate, appId = " + appid + ", windowInfo = " + windowInfo);
            nOnViewCreatedDelegate(appid, windowInfo);
            return 0;
        }

        @Override
        public int OnViewAboutToDestroyDelegate(String appid, String windowInfo) {
            Log.i(TAG, "OnViewAboutToDestroyDelegate, appId = " + appid + ", windowInfo = " + windowInfo);
            nOnViewAboutToDestroyDelegate(appid, windowInfo);
            return 0;
        }
    };

    /**
     * Calling any of these before their implementations are registered from a loaded native
     * library throws UnsatisfiedLinkError, so the library must be loaded before the SDK fires
     * callbacks.
     */
    public static native void nOnSDKMessageDelegate(String data);
    public static native void nOnRefreshUserDataDelegate();
    public static native void nOnViewCreatedDelegate(String appId, String windowInfo);
    public static native void nOnViewAboutToDestroyDelegate(String appId, String windowInfo);

}
