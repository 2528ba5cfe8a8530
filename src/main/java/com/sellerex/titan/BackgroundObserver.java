/*
 * Counts started activities to tell a listener when the app moves to the foreground or the
 * background. It is registered as an Application's activity lifecycle callbacks; only the start
 * and stop events are used.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells the listener when the app comes to the foreground (its first activity starts) and goes to
 * the background (its last started activity stops).
 */
public class BackgroundObserver implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onForeground(Context ctx);

        void onBackground(Context ctx);
    }

    private final Listener listener;
    /**
     * Activities started and not yet stopped; 0 means the app is in the background.
     */
    private int startedActivities = 0;

    public BackgroundObserver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment means only the step from 0 to 1 reports foreground.
        if (startedActivities++ == 0) {
            listener.onForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps a stop without a matching start from making the count negative; only the
        // step from 1 to 0 reports background.
        if (startedActivities > 0 && --startedActivities == 0) {
            listener.onBackground(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
