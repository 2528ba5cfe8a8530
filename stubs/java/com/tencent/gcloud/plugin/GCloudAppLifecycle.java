// Stand-in for the Tencent GCloud SDK: the plugin lifecycle hub. The SDK's observers are not here,
// so it keeps the names it was asked to add and every lifecycle call it was handed, for a test to read.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";

    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    /** The observers added by class name, in order, each once. */
    public final List<String> observerNames = new ArrayList<>();
    /** The lifecycle calls handed on, by method name, in order. */
    public final List<String> calls = new ArrayList<>();
    /** The bundle given with the last onCreate. */
    public Bundle createdBundle;

    private GCloudAppLifecycle() {
    }

    public void addObserverByName(String className) {
        if (className != null && !observerNames.contains(className)) {
            observerNames.add(className);
            Log.i(TAG, "addObserverByName " + className);
        }
    }

    private void forward(String call) {
        calls.add(call);
        Log.d(TAG, call + " to " + observerNames.size() + " observers");
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        createdBundle = savedInstanceState;
        forward("onCreate");
    }

    public void onStart() {
        forward("onStart");
    }

    public void onResume() {
        forward("onResume");
    }

    public void onPause() {
        forward("onPause");
    }

    public void onStop() {
        forward("onStop");
    }

    public void onDestroy() {
        forward("onDestroy");
    }

    public void onRestart() {
        forward("onRestart");
    }

    public void onNewIntent(Intent intent) {
        forward("onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        forward("onActivityResult");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        forward("onRequestPermissionsResult");
    }
}
