/*
 * Small static Android helpers that share no state: running a task on the main thread, picking a
 * storage directory with a fallback to internal cache, and reading an asset file as UTF-8 text.
 */
package com.rallaria.gamelet.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class GameletUtil {

    /**
     * When already on the main thread the task runs at once, so its effects are visible on return;
     * otherwise it is queued on the main looper and runs after this method has returned.
     */
    public static void callInMainThread(Runnable runnable) {
        if (isInMainThread()) {
            runnable.run();
            return;
        }
        // A new Handler bound to the main looper is created for each call, and posting does not
        // wait for the task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
    }

    // 当前是否在主线程
    public static boolean isInMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static String getExternalFilesDir(Context context) {
        // Passing null asks for the app's root external files directory; if it is unavailable
        // (null), the internal cache directory is used instead.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : context.getCacheDir().getAbsolutePath(); // 获取应用外部文件存储目录
    }

    public static String getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir.getAbsolutePath() : context.getCacheDir().getAbsolutePath(); // 获取应用外部缓存目录
    }

    /**
     * Returns the whole asset decoded as UTF-8, or logs and returns null when opening or reading
     * throws IOException, so callers must handle null.
     */
    public static String readAssetFile(Context context, String filename) {
        try {
            InputStream inputStream = context.getAssets().open(filename);
            // The buffer is sized from available() and filled with one read call.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, Charset.forName("UTF-8"));
        } catch (IOException e) {
            Logger.critical("readAssetFile failed, filename: %s, error: %s", filename, e.getMessage());
            return null;
        }
    }

}
