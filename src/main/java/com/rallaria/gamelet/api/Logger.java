package com.rallaria.gamelet.api;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log: every line goes to logcat and, while the log is enabled, to "<tag>.log" in the log
 * directory. A line is written when its level is at or above the current one. A level loaded by
 * UserSettings (settings.txt) takes the place of the one set by setLogLevel.
 */
class Logger {

    /**
     * The ordinal is the level number, also the one read from settings.txt.
     */
    enum LogLevel {
        Debug,
        Warning,
        Error,
        Critical,
    }

    private static final String[] LEVEL_NAMES = {"D", "W", "E", "C"};
    private static final int[] LEVEL_PRIORITIES = {Log.DEBUG, Log.WARN, Log.ERROR, Log.ERROR};

    private static String gTag = "GameletSDK";
    private static File gLogFile = null;
    private static long gMaxFileBytes = 0;
    private static LogLevel gLogLevel = LogLevel.Debug;
    private static boolean gLogEnabled = true;

    /**
     * @param logDir directory of the log file, created if missing.
     * @param maxFileSizeMB size in megabytes above which the file is moved to "<tag>.log.1" (the
     *                      one older file kept) and a new one begun.
     * @param tag logcat tag and file name.
     */
    public static synchronized void initialize(String logDir, float maxFileSizeMB, String tag) {
        gTag = tag;
        File dir = new File(logDir);
        dir.mkdirs();
        gLogFile = new File(dir, tag + ".log");
        gMaxFileBytes = (long) (maxFileSizeMB * 1024 * 1024);
    }

    /**
     * Stops file output and restores the default level and switch; logcat output goes on.
     */
    public static synchronized void deinitialize() {
        gLogFile = null;
        gLogLevel = LogLevel.Debug;
        gLogEnabled = true;
    }

    public static synchronized void setLogLevel(LogLevel level) {
        gLogLevel = level;
    }

    /**
     * Switches the file output; logcat output follows the level only.
     */
    public static synchronized void setLogEnabled(boolean enabled) {
        gLogEnabled = enabled;
    }

    public static void debug(String format, Object... args) {
        write(LogLevel.Debug, format, args);
    }

    public static void warning(String format, Object... args) {
        write(LogLevel.Warning, format, args);
    }

    public static void error(String format, Object... args) {
        write(LogLevel.Error, format, args);
    }

    public static void critical(String format, Object... args) {
        write(LogLevel.Critical, format, args);
    }

    private static synchronized void write(LogLevel level, String format, Object... args) {
        int currentLevel = UserSettings.isUsingUserSettings()
                ? UserSettings.getUserLogLevelValue() : gLogLevel.ordinal();
        if (level.ordinal() < currentLevel) {
            return;
        }

        String msg = String.format(format, args);
        Log.println(LEVEL_PRIORITIES[level.ordinal()], gTag, msg);

        if (gLogFile == null || !gLogEnabled) {
            return;
        }
        if (gLogFile.length() > gMaxFileBytes) {
            File oldFile = new File(gLogFile.getPath() + ".1");
            oldFile.delete();
            gLogFile.renameTo(oldFile);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(gLogFile, true)) {
            writer.write(time + " [" + LEVEL_NAMES[level.ordinal()] + "] " + msg + "\n");
        } catch (IOException e) {
            Log.e(gTag, "write log file failed: " + e.getMessage());
        }
    }
}
