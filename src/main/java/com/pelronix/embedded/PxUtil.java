package com.pelronix.embedded;

import android.content.Context;

public class PxUtil {
    /**
     * The app's cache directory, which exists.
     */
    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
