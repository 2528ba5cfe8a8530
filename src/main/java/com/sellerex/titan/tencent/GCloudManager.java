/*
 * Connects the game activity to the GCloud plugin lifecycle through static state shared by all
 * calls. The constructor records the activity and itself in static fields and clears the
 * initialized flag. onCreate keeps the saved Bundle. initGcloud then loads the native plugins,
 * registers lifecycle observers by class name, runs the permission request and forwards onCreate
 * with that Bundle. The required order is constructor, onCreate, initGcloud, and every forwarding
 * callback does nothing until initGcloud has set the flag.
 */
package com.sellerex.titan.tencent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sellerex.titan.GameApp;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GCloudManager {

    /**
     * Set by the constructor; initGcloud dereferences it, so initGcloud fails if no GCloudManager
     * has been constructed yet.
     */
    private static GCloudManager instance = null;
    private static GameApp mainActivity = null;
    /**
     * Static and reset by each constructor call, so building a second manager lets initGcloud run
     * its whole setup again.
     */
    private static boolean initialized;
    /**
     * Passed with the permission request, so the answer comes back through
     * onRequestPermissionsResult carrying 100.
     */
    private final int PermissionRequestCode = 100;
    private Bundle savedBundle;

    public GCloudManager(GameApp activity) {
        mainActivity = activity;
        instance = this;
        initialized = false;
    }

    /**
     * 加载插件库，失败时回退到 System.loadLibrary
     **/
    public static void loadPluginByReflection(String libPluginName) {
        // Any exception from the reflective path, such as a missing class or method or a failure
        // inside loadLibrary, falls through to a plain System.loadLibrary of the same name.
        try {
            final String pkg = "com.tencent.gcloud.plugin";
            final Class<?> PluginUtils = Class.forName(pkg + ".PluginUtils");
            final Method loadLibrary = PluginUtils.getDeclaredMethod("loadLibrary", new Class<?>[]{String.class});
            loadLibrary.invoke(PluginUtils, new Object[]{libPluginName});
        } catch (final Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(libPluginName);
            } catch (final Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Builds the list of permissions still to ask for, skipping null entries and ones already
     * granted. For example, [CAMERA granted, null, RECORD_AUDIO denied] requests only
     * RECORD_AUDIO, and an empty result makes no system call.
     */
    private void RequestPermission(final Activity activity, final List<String> permissions, final int requestId) {
        if (activity == null || permissions == null) {
            return;
        } else {
            List<String> permission_vector = new ArrayList<String>();
            for (int index = 0; index < permissions.size(); index++) {
                String permission = permissions.get(index);
                if (permission == null || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission)) {
                    continue;
                }
                permission_vector.add(permission);
            }
            if (permission_vector.size() > 0) {
                ActivityCompat.requestPermissions(activity, permission_vector.toArray(new String[permission_vector.size()]), requestId);
            }
        }
    }

    public static void initGcloud() {
        // Makes every call after the first one a no-op until a new manager resets the flag.
        if (initialized) {
            return;
        }
        loadPluginByReflection("PluginCrosCurl");

        GCloudManager.loadPluginByReflection("TDataMaster");
        GCloudManager.loadPluginByReflection("GPelroNix");
        GCloudManager.loadPluginByReflection("MSDKPIXCore");
        // Set before the lifecycle onCreate is forwarded, so callbacks that arrive from then on
        // are passed to the SDK.
        initialized = true;

        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");

        instance.GCloudSDKRequestDynamicPermissions();

        // savedBundle is whatever onCreate stored, or null if onCreate was not called first.
        GCloudAppLifecycle.Instance.onCreate(mainActivity, instance.savedBundle);
    }

    public static String getAPKUpdatePath() {
        return mainActivity.getExternalFilesDir("").getAbsolutePath();
    }

    public static boolean isPreDownloadEnv() {
        // Only the presence of the marker file is checked, not its contents.
        String path = getAPKUpdatePath() + "/predownload.txt";
        File file = new File(path);
        return file.exists();
    }

    private void GCloudSDKRequestDynamicPermissions() {
        // The list stays empty, so RequestPermission filters nothing and no system request is
        // made.
        ArrayList<String> permissions = new ArrayList<String>();

        RequestPermission(mainActivity, permissions, PermissionRequestCode); // 动态权限获取
        // RequestPermission 只是Android系统动态权限需要处理

    }

    /**
     * Each forwarder below follows the same rule: it passes the event on only after initGcloud has
     * run.
     */
    public void onStart() {
        if (initialized) {
            GCloudAppLifecycle.Instance.onStart();
        }
    }

    public void onResume() {
        if (initialized) {
            GCloudAppLifecycle.Instance.onResume();
        }
    }

    public void onPause() {
        if (initialized) {
            GCloudAppLifecycle.Instance.onPause();
        }
    }

    public void onStop() {
        if (initialized) {
            GCloudAppLifecycle.Instance.onStop();
        }
    }

    public void onDestroy() {
        if (initialized) {
            GCloudAppLifecycle.Instance.onDestroy();
        }
    }

    public void onRestart() {
        if (initialized) {
            GCloudAppLifecycle.Instance.onRestart();
        }
    }

    public void onNewIntent(Intent intent) {
        if (initialized) {
            GCloudAppLifecycle.Instance.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (initialized) {
            GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (initialized) {
            GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
    /**
     * Must come before initGcloud, which hands this Bundle to the SDK's onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
        savedBundle = savedInstanceState;
    }
}
