package com.sellerex.titan.tencent;

import android.app.Activity;
import android.util.Log;

/**
 * Keeps the activity in-game surveys are shown over (set by MSDKManager.onCreate).
 */
public class SurveyManager {

    private static final String TAG = "SurveyManager";
    private static Activity activity;

    public static void SetActivity(Activity activity) {
        Log.i(TAG, "SurveyManager.SetActivity activity = " + activity);
        SurveyManager.activity = activity;
    }
}
