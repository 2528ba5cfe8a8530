package com.pelronix.embedded;

/**
 * Receives every renderer log line through PxLog.CallLogListener.
 */
public interface PxLogListener {
    void Log(int pxLogGroup, int pxLogLvl, String strLog);
}
