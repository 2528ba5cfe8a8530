package com.pelronix.embedded;

import java.io.IOException;

/**
 * The renderer's calls into Java: its log lines and the loading of files it needs.
 */
public interface PxEbdNativeListener {
    void OnPixPluginLog(int areaId, int level, String msg);

    /**
     * Returns true when the file was read and handed to callback.
     */
    boolean StartLoaderFile(String fileName, PxEbdNativeFileLoaderListener callback) throws IOException;

    boolean StopLoaderFile(String filePath);
}
