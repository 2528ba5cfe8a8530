// Stand-in for the Tencent TGPA SDK: the performance adjuster. No TGPA service is here, so it holds no data.
package com.tencent.kgvmp;

import android.content.Context;
import android.util.Log;

public class PerformanceAdjuster {
    private static final String TAG = "PerformanceAdjuster";
    private String gameName;
    private boolean logAble;
    private boolean debugMode;

    public void init(Context context, String gameName) {
        this.gameName = gameName;
        Log.i(TAG, "init game = " + gameName);
    }

    public void setLogAble(boolean enable) {
        logAble = enable;
    }

    public void enableDebugMode() {
        debugMode = true;
    }

    /**
     * No TGPA service answers here: every key gives "".
     */
    public String getDataFromTGPA(String key, String value) {
        if (logAble) {
            Log.i(TAG, "getDataFromTGPA game = " + gameName + ", debug = " + debugMode + ", key = " + key + ", value = " + value);
        }
        return "";
    }
}
