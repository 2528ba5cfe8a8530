// Stand-in for the Tencent MSDK: the platform entry point that takes the activity and the activity's callbacks.
package com.itop.gcloud.msdk.pelronix.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class MSDKPlatform {
    private static final String TAG = "MSDKPlatform";
    private static Activity activityCur;

    public static void setActivityCur(Activity activity) {
        Log.i(TAG, "setActivityCur " + activity);
        activityCur = activity;
    }

    public static void initialize(Activity activity) {
        if (activity != null) {
            activityCur = activity;
        }
        Log.i(TAG, "initialize activity = " + activityCur);
    }

    public static void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }
}
