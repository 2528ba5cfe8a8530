package com.pelronix.embedded;

/**
 * Events the renderer sends to a page view (the listener given to PxNative_ViewCreate).
 */
public interface PxViewListener {
    void OnActiveInput();

    void OnDeActiveInput();

    void OnViewLoaded(int code, String msg);

    void OnLoadComplete(String pageUrl, int retCode);

    void OnInternalError(int errCode, String msg);

    void OnMessage(String msg);

    /**
     * A frame of draw commands for PxCanvas.ParseCanvasData.
     */
    void onNeedUpdate(byte[] buff, int len, int mime);

    void OnEventOpen(String url, String name, String specs, Boolean replace);

    void OnEventAlert(String chars);

    Boolean OnEventConfirm(String chars);

    String OnEventPrompt(String chars, String def);

    void OnEventClose();

    void OnEventTransform(EPxTransformType type, int x, int y);

    void OnViewDestroy();
}
