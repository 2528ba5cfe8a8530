package com.pelronix.embedded;

/**
 * Receives the contents of a file loaded for the renderer.
 */
public interface PxEbdNativeFileLoaderListener {
    void OnLoadedCall(String fileName, byte[] data);
}
