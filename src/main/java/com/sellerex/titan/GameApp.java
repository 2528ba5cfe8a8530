package com.sellerex.titan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity: loads the engine library, holds the stage view the engine draws into and
 * the purchase manager, and forwards what the platform reports.
 */
public class GameApp extends Activity {
    private static final String TAG = "GameApp";
    private static final String ENGINE_LIBRARY = "titan";

    /**
     * Full-screen immersive flags, for the activity and for the keyboard dialog above it.
     */
    static final int IMMERSIVE_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static GameApp instance = null;
    private static boolean nativeLibraryLoaded = false;

    /**
     * The orientation the activity was started with, restored after a view forced another one.
     */
    public int requestedOrientation;

    private final Class<?> alarmClass;
    private GL2JNISurfaceView view;
    private PurchaseManager purchaseManager;
    private boolean stopped = false;
    private final List<OnActivityResultListener> activityResultListeners = new ArrayList<>();

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * alarm is the receiver class local notifications are scheduled for. This client has no
     * background handler, so that argument is not kept.
     */
    public GameApp(Class<?> alarm, Class<?> backgroundHandler) {
        alarmClass = alarm;
    }

    public static GameApp getInstance() {
        return instance;
    }

    public static boolean isNativeLibraryLoaded() {
        return nativeLibraryLoaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (!nativeLibraryLoaded) {
            try {
                System.loadLibrary(ENGINE_LIBRARY);
                nativeLibraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "GameApp.onCreate could not load the engine library " + ENGINE_LIBRARY, e);
            }
        }
        requestedOrientation = getRequestedOrientation();
        ThermalMonitor.getInstance().init(this);
        finishOnCreate();
    }

    /**
     * Creates the stage view the engine draws into and the purchase manager for the store this
     * build is for (its BuildConfig FLAVOR).
     */
    protected void finishOnCreate() {
        Log.i(TAG, "GameApp.finishOnCreate");
        view = new GL2JNISurfaceView(this);
        setContentView(view);
        setSystemUiVisibility();
        purchaseManager = createPurchaseManager((String) getBuildConfigFromGame("FLAVOR"));
    }

    protected PurchaseManager createPurchaseManager(String storeName) {
        return null;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public GL2JNISurfaceView getView() {
        return view;
    }

    /**
     * The engine runs on the stage view's thread. Before the view exists the runnable goes to the
     * UI thread.
     */
    public void runOnView(Runnable runnable) {
        if (view != null) {
            view.post(runnable);
        } else {
            runOnUiThread(runnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (purchaseManager != null) {
            purchaseManager.onResume();
        }
    }

    /**
     * Hook for a platform whose sign-in finishes after start; nothing to do here.
     */
    public void tencentLoginDone() {
    }

    public void addActivityResultListener(OnActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    public void removeActivityResultListener(OnActivityResultListener listener) {
        activityResultListeners.remove(listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy, since a listener may remove itself while it is called.
        for (OnActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        QrScannerHelper.onActivityResult(requestCode, resultCode, data);
    }

    public String getKeyValue(String key) {
        SharedPreferences preferences = getSharedPreferences(ApplicationUtilBase.PREFERENCES_NEW, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public void storeKeyValue(String key, String value) {
        SharedPreferences preferences = getSharedPreferences(ApplicationUtilBase.PREFERENCES_NEW, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The named static field of the app's BuildConfig, or null when there is none.
     */
    public Object getBuildConfigFromGame(String field) {
        try {
            return Class.forName(getPackageName() + ".BuildConfig").getField(field).get(null);
        } catch (Exception e) {
            Log.w(TAG, "GameApp.getBuildConfigFromGame no field " + field + ": " + e);
            return null;
        }
    }

    public void setSystemUiVisibility() {
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_UI_FLAGS);
    }

    public void setSystemUiVisibilityDelayed(long ms) {
        getWindow().getDecorView().postDelayed(this::setSystemUiVisibility, ms);
    }

    /**
     * Cancels the alarm scheduled under this id for the alarm receiver given to the constructor.
     */
    public static void cancelNotification(int id) {
        GameApp app = instance;
        if (app == null || app.alarmClass == null) {
            return;
        }
        Intent intent = new Intent(app, app.alarmClass);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static void debuggerException(Throwable throwable) {
        Log.e(TAG, "GameApp.debuggerException", throwable);
    }

    public static native void nOnSurfaceCreated(Surface surface);

    public static native void nOnSurfaceChanged(Surface surface, int width, int height);

    public static native void nOnSurfaceDestroyed(Surface surface);

    public static native void nOnTouchEvent(int type, int x, int y, int id);

    public static native void setTencentWaiting(boolean waiting);

    public static native void setTencentLoggedOut(int reason);

    /**
     * Bits 1 and 2 allow the portrait rotations, 4 and 8 the landscape ones.
     */
    public static native int getAllowedScreenRotations();
}
