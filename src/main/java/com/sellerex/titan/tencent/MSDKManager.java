/*
 * Wraps MSDKPlatform for the game activity, keeping the activity and the latest instance in static
 * fields. The activity constructor only records them. The no-argument constructor takes
 * GameApp.getInstance() and immediately runs onCreate(false), which points MSDKPlatform at the
 * activity, initializes it and hands the activity to SurveyManager. Other methods forward intents
 * and results to MSDKPlatform, report a logout to GameApp, check or request storage permissions,
 * and test whether the APK contains the libtprt.so library.
 */
package com.sellerex.titan.tencent;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.itop.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.sellerex.titan.GameApp;
import com.sellerex.titan.NativeDialogManager;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MSDKManager {
    /**
     * Each constructor overwrites both statics, so getInstance returns the most recently built
     * manager.
     */
    private static MSDKManager instance = null;
    private static GameApp mainActivity = null;
    private static final String TAG = "MSDKManager";

    public MSDKManager(GameApp activity) {
        Log.i(TAG, "MSDKManager() activity = " + activity);
        mainActivity = activity;
        instance = this;
    }

    public MSDKManager() {
        mainActivity = GameApp.getInstance();
        Log.i(TAG, "MSDKManager() mainActivity = " + mainActivity);
        instance = this;
        onCreate(false);
    }

    /**
     * The argument is not read and the result is always false. The current activity is set before
     * initialize runs.
     */
    public boolean onCreate(boolean b) {
        Log.i(TAG, "MSDKManager.onCreate mainActivity = " + mainActivity);
        Log.i(TAG, "MSDKManager.onCreate mainActivity.getApplicationContext() = " + mainActivity.getApplicationContext());
        MSDKPlatform.setActivityCur(mainActivity);
        MSDKPlatform.initialize(mainActivity);
        Log.i(TAG, "MSDKPlatform.initialize(mainActivity) end 22222");
        SurveyManager.SetActivity(mainActivity);
        return false;
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "MSDKManager.onNewIntent");
        //调用MSDK的onNewIntent函数
        MSDKPlatform.onNewIntent(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "MSDKManager.onRequestPermissionsResult");
        MSDKPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "MSDKManager.onActivityResult");
        MSDKPlatform.onActivityResult(requestCode, resultCode, data);
    }
    // 用户登出，在界面线程上通知应用
    public void letUserLogout(final int logOutReason) {
        Log.i(TAG, "MSDKManager.letUserLogout");
        // The waiting flag is cleared before the logout reason is recorded, both on the thread
        // runOnView chooses.
        mainActivity.runOnView(new Runnable() {
            public void run() {
                GameApp.setTencentWaiting(false);
                GameApp.setTencentLoggedOut(logOutReason);
            }});
    }

    /**
     * Returns the state at the time of the call, not the user's answer, which arrives later
     * through onRequestPermissionsResult with code 100. For example, read granted and write denied
     * requests both and returns false.
     */
    public boolean requestSdcardPermission() {
        boolean granted = false;
        boolean checkR = checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean checkW = checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        granted = checkR && checkW;
        if (!granted) {
            // Both permissions are requested again even when only one of them is missing.
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
        return granted;
    }
    public boolean checkPermission(String permission) {
        if (ContextCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否是加固产物。
     */
    public static boolean checkShelledApk() {
        boolean isShelledApk = false;
        try {
            // Most of these fields are only logged; only sourceDir, the APK path, is used for the
            // check.
            ApplicationInfo appInfo = GameApp.getInstance().getApplicationInfo();
            String appDataDir = appInfo.dataDir;
            String nativeLibraryDir = appInfo.nativeLibraryDir;
            String sourceDir = appInfo.sourceDir;
            String publicSourceDir = appInfo.publicSourceDir;
            int targetSdkVersion = appInfo.targetSdkVersion;

            Log.d(TAG, "dataDir: " + appDataDir);
            Log.d(TAG, "nativeLibraryDir: " + nativeLibraryDir);
            Log.d(TAG, "sourceDir: " + sourceDir);
            Log.d(TAG, "publicSourceDir: " + publicSourceDir);
            Log.d(TAG, "targetSdkVersion: " + targetSdkVersion);

            final String appPath = appInfo.sourceDir;
            // The installed APK is read as a zip archive to look for the library entry.
            ZipFile zipFile = new ZipFile(appPath);
            final String target = "lib/arm64-v8a/libtprt.so";
            ZipEntry entry = zipFile.getEntry(target);

            // 这里判断apk中是否存在壳库文件libtprt.so
            isShelledApk = entry != null;
            zipFile.close();
        } catch (Exception e) {
            Log.e(TAG, "checkShelledApk Exception: ", e);
        }
        Log.d(TAG, "checkShelledApk isShelledApk: " + isShelledApk);

        // The warning dialog is shown both when the entry is absent and when the APK could not be
        // read.
        if (!isShelledApk) {
            String msg = "Apk is not shelled!";
            NativeDialogManager.ShowDialog("Warning!!!", msg, "OK", "", "");
        }

        return isShelledApk;
    }

    public static MSDKManager getInstance() {
        return instance;
    }

}
