/*
 * Callbacks from one script VM: a page opened (possibly preloaded), its messages, load result,
 * internal errors, and close.
 */
package com.pelronix.embedded;

/**
 * Events of a script VM (PxEmbdScriptVM).
 */
public interface PxEbdScriptVMListener {
    void OnOpen(String url, String data, String originUrl, boolean isPreload);

    void OnMessage(String msg);

    void OnLoadComplete(String url, boolean isSuccess);

    void OnInternalError(int errorType, String msg);

    void OnClose();
}
