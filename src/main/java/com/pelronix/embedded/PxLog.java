/*
 * Static logging facade with two separate channels. Debug, Log, Warn and Error send a message to
 * the log delegate when one is set, otherwise to the Android log under a fixed tag, writing
 * directly on the main thread and posting through PxEbdNative.CallInMainThread from other threads.
 * CallLogListener instead passes an area id, level and message to every registered PxLogListener
 * in registration order. The log switch is only stored and read back here.
 */
package com.pelronix.embedded;

import android.util.Log;

import java.util.ArrayList;

public class PxLog {
    interface PxMainCall {
        void CallInMainUI();
    }

    private static String g_strLogTag = "PelroNix PxEmbedded";
    private static boolean g_logSwitch = false;
    private static PxLogDelegate g_logDelegate = null;

    /**
     * An ArrayList, so adding a listener twice makes it run twice, and RemoveLogListener removes
     * one occurrence per call.
     */
    private static ArrayList<PxLogListener> g_logListenerArray = new ArrayList<PxLogListener>();

    public static void AddLogListener(PxLogListener listener) {
        g_logListenerArray.add(listener);
    }

    public static void RemoveLogListener(PxLogListener listener) {
        g_logListenerArray.remove(listener);
    }

    public static void CallLogListener(int areaId, int level, String msg) {
        // A listener that adds or removes listeners while this loop runs makes the iterator throw
        // ConcurrentModificationException.
        for (PxLogListener pxLogListener : g_logListenerArray) {
            pxLogListener.Log(areaId, level, msg);
        }
    }

    public static void ClearListener(){
        g_logListenerArray.clear();
    }


    public static void Debug(String str_msg) {
        // A delegate replaces the Android log completely; Debug has no delegate method of its own
        // and goes to the delegate's Log.
        if (g_logDelegate != null) {
            g_logDelegate.Log(str_msg);
            return;
        }
        // From a background thread the message is posted, so it may appear after log lines written
        // later on the main thread.
        if (PxEbdNative.IsInMainThread())
            Log.d(g_strLogTag, str_msg);
        else
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {
                    Log.d(g_strLogTag, str_msg);
                    return 0;
                }});
    }

    public static void Log(String str_msg) {
        if (g_logDelegate != null) {
            g_logDelegate.Log(str_msg);
            return;
        }
        if (PxEbdNative.IsInMainThread())
            Log.i(g_strLogTag, str_msg);
        else
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {
                    Log.i(g_strLogTag, str_msg);
                    return 0;
                }});

    }

    public static void Warn(String str_msg) {
        if (g_logDelegate != null) {
            g_logDelegate.Warn(str_msg);
            return;
        }
        if (PxEbdNative.IsInMainThread())
            Log.w(g_strLogTag, str_msg);
        else
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {
                    Log.w(g_strLogTag, str_msg);
                    return 0;
                }});
    }

    public static void Error(String str_msg) {
        if (g_logDelegate != null) {
            g_logDelegate.Error(str_msg);
            return;
        }
        if (PxEbdNative.IsInMainThread())
            Log.e(g_strLogTag, str_msg);
        else
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {
                    Log.e(g_strLogTag, str_msg);
                    return 0;
                }});
    }

    public static boolean GetLogSwitch() {
        return g_logSwitch;
    }

    public static void SetLogDelegate(PxLogDelegate delegate) {
        g_logDelegate = delegate;
    }

    /**
     * The stored flag is only returned by GetLogSwitch; the logging methods above write whatever
     * its value.
     */
    public static void SetLogSwitch(boolean logSwitch) {
        g_logSwitch = logSwitch;
    }

}
