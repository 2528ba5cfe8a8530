package com.sellerex.titan.tencent;

import android.os.Bundle;
import android.util.Log;

import com.sellerex.titan.GameApp;

/**
 * Lifecycle side of the data reporting plugin (TDataMaster, loaded by GCloudManager.initGcloud).
 * Shaped like TGPAManager; the plugin has no Java calls here, so these only keep and log.
 */
public class TDMManager {

    private static Bundle savedBundle;
    private static GameApp mainActivity;
    private static final String TAG = "tdmmanager";

    public TDMManager(GameApp mainActivity) {
        TDMManager.mainActivity = mainActivity;
    }

    public void onCreate(Bundle savedInstanceState) {
        savedBundle = savedInstanceState;
        Log.i(TAG, "TDMManager onCreate activity: " + mainActivity);
    }

    public void onPause() {
        Log.i(TAG, "TDMManager onPause");
    }

    public void onStop() {
        Log.i(TAG, "TDMManager onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "TDMManager onDestroy");
    }
}
