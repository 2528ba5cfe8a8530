/*
 * Game activity that wires four SDK managers into the base GameApp. The constructor creates the
 * managers and stores them in static fields. onCreate runs the GCloud, TDM, TGPA and voice setup
 * in a fixed order before letting the base finishOnCreate proceed. Lifecycle, intent,
 * activity-result and permission-result callbacks are forwarded to whichever managers take them.
 * Purchases are always handled by PurchaseManagerMidas, which is initialized once the Tencent
 * login is reported done.
 */
package com.sellerex.titan.tencent;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;
import com.sellerex.titan.GameApp;
import com.sellerex.titan.PurchaseManager;
import com.sellerex.titan.TimeAlarm;

public class GameAppTencent extends GameApp {

    static private final String TAG = "GameAppTencent";
    /**
     * Gates finishOnCreate: a call that arrives before onCreate reaches its end, for example one
     * made from inside super.onCreate, returns without running the base version.
     */
    private boolean msdkInitialized = false;
    /**
     * Static, so each new GameAppTencent replaces the managers held here.
     */
    private static MSDKManager msdkManager = null;
    private static GCloudManager gcloudManager = null;
    private static TDMManager tdmManager = null;
    private static TGPAManager tgpaManager = null;

    public GameAppTencent() {
        this(TimeAlarm.class, null);
    }

    public GameAppTencent(Class<?> alarm, Class<?> backgroundHandler) {
        super(alarm, backgroundHandler);

        // This constructor only records the activity; it does not run MSDKPlatform.initialize,
        // which happens in MSDKManager.onCreate(boolean).
        msdkManager = new MSDKManager(this);
        gcloudManager = new GCloudManager(this);
        tdmManager = new TDMManager(this);
        tgpaManager = new TGPAManager(this);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "GameAppTencent.onCreate 1111");

        // Must precede initGcloud so the saved Bundle reaches the SDK's onCreate.
        gcloudManager.onCreate(icicle);
        Log.i(TAG, "gcloudManager.onCreate(icicle)end");

        GCloudManager.initGcloud();
        Log.i(TAG, "gcloudManager.initGcloudend");

        tdmManager.onCreate(icicle);
        Log.i(TAG, "tdmManager.onCreate(icicle)end");

        tgpaManager.onCreate(icicle);
        Log.i(TAG, "tgpaManager.onCreate(icicle)end");

        GCloudVoiceEngine.getInstance().init(getApplicationContext(), this);

        // Set only after every setup step above has returned, so the call below is the first one
        // allowed through.
        msdkInitialized = true;
        finishOnCreate();
    }

    @Override
    protected void finishOnCreate() {
        Log.i(TAG, "GameAppTencent.finishOnCreate");
        if (!msdkInitialized) {
            Log.i(TAG, "GameAppTencent.finishOnCreate MSDK not yet initialized. Exit");
            return;
        }
        super.finishOnCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "GameAppTencent.onNewIntent");
        super.onNewIntent(intent);
        // The MSDK manager sees the intent before the GCloud manager does.
        msdkManager.onNewIntent(intent);
        gcloudManager.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "GameAppTencent.onStart");
        super.onStart();
        gcloudManager.onStart();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "GameAppTencent.onStop");
        // Each lifecycle method calls the base version first, then forwards. Only gcloudManager
        // receives onStart, onResume and onRestart.
        super.onStop();
        gcloudManager.onStop();
        tdmManager.onStop();
        tgpaManager.onStop();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "GameAppTencent.onResume");
        super.onResume();
        gcloudManager.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "GameAppTencent.onPause");
        super.onPause();
        gcloudManager.onPause();
        tdmManager.onPause();
        tgpaManager.onPause();
    }

    @Override
    public void onRestart() {
        Log.i(TAG, "GameAppTencent.onRestart");
        super.onRestart();
        gcloudManager.onRestart();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "GameAppTencent.onDestroy");
        super.onDestroy();
        gcloudManager.onDestroy();
        tdmManager.onDestroy();
        tgpaManager.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "GameAppTencent.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        msdkManager.onActivityResult(requestCode, resultCode, data);
        gcloudManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both managers get every result. GCloudManager and MSDKManager.requestSdcardPermission
        // both use request code 100, so results for the two cannot be told apart by code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        msdkManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        gcloudManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected PurchaseManager createPurchaseManager(String storeName) {
        // storeName is ignored, so every store gets the Midas purchase manager.
        return new PurchaseManagerMidas(this);
    }

    public void letUserLogout(int reason) {
        Log.d(TAG, "letUserLogout reason = " + reason);
        if (msdkManager != null) {
            msdkManager.letUserLogout(reason);
        }
    }

    @Override
    public void tencentLoginDone() {
        // The cast holds because createPurchaseManager above supplies a PurchaseManagerMidas; null
        // means none has been created yet, and Midas init is skipped.
        PurchaseManagerMidas pm = (PurchaseManagerMidas)getPurchaseManager();
        if (pm == null) {
            return;
        }

        pm.init();
    }

}
