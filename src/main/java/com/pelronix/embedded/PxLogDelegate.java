package com.pelronix.embedded;

/**
 * Takes PxLog's output in place of logcat; debug lines arrive through Log.
 */
public interface PxLogDelegate {
    void Log(String msg);

    void Warn(String msg);

    void Error(String msg);
}
