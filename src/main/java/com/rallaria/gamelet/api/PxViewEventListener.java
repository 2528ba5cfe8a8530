package com.rallaria.gamelet.api;

/**
 * Events of a view made by GameletAPI.createStandalonePxView.
 */
public interface PxViewEventListener {
    void OnEventClose();

    void OnMessage(String msg);

    void OnViewDestroy();

    void OnLoadComplete(String url, int errcode);
}
