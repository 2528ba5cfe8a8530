/*
 * Receives callbacks from an embedded PxView and relays them to the native JS SDK layer, tagged
 * with the JS SDK window id. Handlers that need context find the owning PxViewWrapper through
 * ViewManager by this listener instance, and a failed lookup turns the callback into a no-op.
 * Native notifications go out only while GameletAPI.canCallJsSDK() is true. Close and destroy
 * events also tell GameDelegate the view is going away, and either drop the wrapper from
 * ViewManager or unbind its app. Several callbacks are left empty or return null.
 */
package com.rallaria.gamelet.api;

import android.view.ViewGroup;

import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.PxViewListener;

import org.json.JSONException;
import org.json.JSONObject;

class PxViewListenerImpl implements PxViewListener {

    @Override
    public void OnLoadComplete(String url, int errcode) {

        // A null result means the wrapper was removed or never registered with this listener, so
        // the event is ignored.
        PxViewWrapper pxViewWrapper = ViewManager.getPxViewWrapperByListener(this);
        if (pxViewWrapper == null) {
            return;
        }

        if (GameletAPI.canCallJsSDK()) {
            // An errcode of 0 is reported as success; any other value is reported as failure.
            NativeInformWindowLoaded(pxViewWrapper.viewId, url, (errcode == 0));

            try {
                // windowInfo is JSON text; for example {"windowConfig":{"notifyFontList":true}}
                // arms a delayed font-list message for the bound app.
                JSONObject jsonObject = new JSONObject(pxViewWrapper.windowInfo);
                JSONObject winConfig = jsonObject.getJSONObject("windowConfig");
                boolean notifyFont = winConfig.getBoolean("notifyFontList");
                if (notifyFont) {
                    pxViewWrapper.setPendingNotifyFontList();
                }
            } catch (JSONException e) {
                // 窗口配置缺失或无效时不通知字体列表
            }
        }
    }

    @Override
    public void OnViewLoaded(int result, String msg) {

    }

    @Override
    public void OnInternalError(int errcode, String errMsg) {
        // Script errors are forwarded only while the JS SDK may be called; otherwise they are
        // dropped without logging.
        if (!GameletAPI.canCallJsSDK()) {
            return;
        }
        NativeReportScriptError(errMsg);
    }

    @Override
    public void onNeedUpdate(byte[] data, int len, int mime) {
    }

    @Override
    public void OnMessage(String data) {
        PxViewWrapper pxViewWrapper = ViewManager.getPxViewWrapperByListener(this);
        if (pxViewWrapper == null) {
            return;
        }

        if (GameletAPI.canCallJsSDK()) {
            NativeInformWindowMessage(pxViewWrapper.viewId, data);
        }
    }

    @Override
    public void OnEventOpen(String url, String target, String features, Boolean replace) {
        PxViewWrapper pxViewWrapper = ViewManager.getPxViewWrapperByListener(this);
        if (pxViewWrapper == null) {
            return;
        }
        if (GameletAPI.canCallJsSDK()) {
            NativeInformWindowOpenRequest(pxViewWrapper.viewId, url, target, features, replace);
        }
    }

    @Override
    public void OnEventClose() {

        PxViewWrapper pxViewWrapper = ViewManager.getPxViewWrapperByListener(this);
        if (pxViewWrapper == null) {
            return;
        }
        // The close status is only logged, and teardown continues even when it is non-zero.
        int rc = pxViewWrapper.view.PageClose();
        if (rc != 0) {
            Logger.error("OnEventClose, PageClose failed, ret: %d", rc);
        }

        // GameDelegate is told before unbindApp runs, while appId and windowInfo still hold the
        // bound values.
        GameDelegate.OnViewAboutToDestroy(pxViewWrapper.appId, pxViewWrapper.windowInfo);

        // Internally maintained views are removed from ViewManager and detached from their parent;
        // any other wrapper stays registered and only loses its app binding and any pending
        // font-list message.
        if (pxViewWrapper.internalMaintainView) {
            ViewManager.removePxViewWrapper(pxViewWrapper);
            // 子窗口需要主动释放 pxView。
            ViewGroup parentView = (ViewGroup) pxViewWrapper.view.getParent();
            if (parentView != null) {
                parentView.removeView(pxViewWrapper.view);
            }
        } else {
            pxViewWrapper.unbindApp();
        }

        if (GameletAPI.canCallJsSDK()) {
            // viewId is still readable here because neither removal nor unbindApp resets it.
            NativeInformWindowClosed(pxViewWrapper.viewId);
        }
    }

    @Override
    public void OnEventTransform(EPxTransformType type, int x, int y) {
    }

    @Override
    public void OnEventAlert(String msg) {
    }

    @Override
    public Boolean OnEventConfirm(String msg) {
        return null;
    }

    @Override
    public String OnEventPrompt(String msg, String defaultResult) {
        return null;
    }

    @Override
    public void OnDeActiveInput() {
    }

    @Override
    public void OnActiveInput() {
    }

    @Override
    public void OnViewDestroy() {

        // Unlike OnEventClose, the wrapper is removed whatever internalMaintainView is, the view
        // is not detached, and the closed notice goes out before GameDelegate is told.
        PxViewWrapper pxViewWrapper = ViewManager.getPxViewWrapperByListener(this);
        if (pxViewWrapper == null) {
            return;
        }
        ViewManager.removePxViewWrapper(pxViewWrapper);
        if (GameletAPI.canCallJsSDK()) {
            NativeInformWindowClosed(pxViewWrapper.viewId);
        }
        GameDelegate.OnViewAboutToDestroy(pxViewWrapper.appId, pxViewWrapper.windowInfo);
    }

    /**
     * These natives are instance methods, so the native side receives this listener object; only
     * NativeReportScriptError is static.
     */
    private native void NativeInformWindowLoaded(int viewId, String url, boolean success);

    private static native void NativeReportScriptError(String err);

    private native void NativeInformWindowMessage(int viewId, String message);

    private native void NativeInformWindowOpenRequest(int viewId, String url, String target, String features, boolean replace);

    private native void NativeInformWindowClosed(int viewId);

}
