/*
 * Holds one static PerformanceAdjuster behind static entry points. The constructor stores the
 * activity, clears initialized and creates the adjuster. Init then initialises the adjuster on the
 * UI thread. Until that posted task has run, EnableLog, EnableDebugMode and GetDataFromTGPA only
 * log and return, and GetDataFromTGPA returns an empty string. Apart from onCreate, which keeps
 * the bundle, the lifecycle hooks do nothing.
 */
package com.sellerex.titan.tencent;

import android.os.Bundle;
import android.util.Log;

import com.sellerex.titan.GameApp;
import com.tencent.kgvmp.PerformanceAdjuster;

public class TGPAManager {

    private static Bundle savedBundle;
    private static boolean initialized;
    private static GameApp mainActivity;
    private static TGPAManager instance;
    private static PerformanceAdjuster performanceAdjuster;
    private static final String TAG = "tgpamanager";

    /**
     * Each construction replaces the static activity and adjuster and clears initialized, so Init
     * has to run again afterwards.
     */
    public TGPAManager(GameApp mainActivity) {
        TGPAManager.mainActivity = mainActivity;
        instance = this;
        initialized = false;
        performanceAdjuster = new PerformanceAdjuster();
    }

    public void onCreate(Bundle savedInstanceState) {
        savedBundle = savedInstanceState;
    }

    /**
     * Does nothing until an instance has been constructed. initialized becomes true only once the
     * posted UI-thread task runs.
     */
    public static void Init() {
        if( mainActivity != null ) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if( performanceAdjuster == null ) {
                        initialized = false;
                        Log.i(TAG, "TGPAManager initialized: false!!!!!! performanceAdjuster is null");
                        return;
                    }
                    performanceAdjuster.init(mainActivity, "COC");
                    initialized = true;
                    Log.i(TAG, "TGPAManager initialized: true");
                }
            });
        }
    }

    public static void EnableLog(boolean enable) {
        if( !initialized ) {
            Log.i(TAG, "TGPAManager EnableLog return !!!!  because not initialized");
            return;
        }

        performanceAdjuster.setLogAble(enable);
        Log.i(TAG, "TGPAManager EnableLog : " + enable);
    }

    public static void EnableDebugMode() {
        if( !initialized ) {
            Log.i(TAG, "TGPAManager EnableDebugMode return !!!!  because not initialized");
            return;
        }

        performanceAdjuster.enableDebugMode();
        Log.i(TAG, "TGPAManager enableDebugMode");
    }

    /**
     * Passes the key and value straight to the adjuster and returns its answer.
     */
    public static String GetDataFromTGPA(String key, String value) {
        if( !initialized ) {
            Log.i(TAG, "TGPAManager GetDataFromTGPA return !!!!  because not initialized");
            return "";
        }

        String result = performanceAdjuster.getDataFromTGPA(key, value);
        Log.i(TAG, String.format("TGPAManager GetDataFromTGPA : result : %s, key: %s, value: %s ", result, key, value));
        return result;
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
