/*
 * Holds one embedded PxView with its listener, JS SDK window id, bound app, placement and window
 * JSON, plus an optional delayed task that sends the bound app the font list.
 * setPendingNotifyFontList arms that task at most once per binding. unbindApp clears the app
 * fields and cancels the task.
 */
package com.rallaria.gamelet.api;

import android.os.Handler;
import android.os.Looper;

import com.pelronix.embedded.PxView;
import com.pelronix.embedded.PxViewListener;

import org.json.JSONArray;
import org.json.JSONObject;

class PxViewWrapper {

    /**
     * Stays -1 until assigned elsewhere; unbindApp leaves it unchanged.
     */
    public int viewId = -1;     // 遵循 JS SDK 窗口的标识。
    public PxView view;
    public PxViewListener viewListener;
    public String appId;
    public String appPage;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * When true, a page close removes the wrapper from ViewManager and detaches the view; when
     * false, a close only unbinds the app.
     */
    public boolean internalMaintainView = false;
    private Handler notifyFontListHandler;
    private Runnable notifyFontListCallback;
    public String windowInfo = "";

    PxViewWrapper() {
    }

    /**
     * removeCallbacks drops the task if it has not run yet, and clearing the handler lets a later
     * binding arm it again.
     */
    void unbindApp() {
        appId = null;
        appPage = null;
        windowInfo = "";
        if (notifyFontListHandler != null) {
            notifyFontListHandler.removeCallbacks(notifyFontListCallback);
            notifyFontListHandler = null;
            notifyFontListCallback = null;
        }
    }

    void setPendingNotifyFontList() {

        // A non-null handler means a task was already armed for this binding, so repeated
        // load-complete events do not send duplicates.
        if (notifyFontListHandler != null) {
            return;
        }

        if (appId == null) {
            return;
        }

        notifyFontListHandler = new Handler(Looper.getMainLooper());
        notifyFontListCallback = new Runnable() {
            @Override
            public void run() {
                // appId is read again when the task fires one second later, because the binding
                // may have been cleared in between.
                if (appId != null) {
                    try {
                        JSONObject messageObject = new JSONObject();
                        // The message has the form {"cmd":G_SEND_MESSAGE_TO_APP
                        // value,"toAppID":appId,"args":{"type":"fontList","fontList":[names]}};
                        // any exception is logged and nothing is sent.
                        messageObject.put("cmd", EGameletCMD.G_SEND_MESSAGE_TO_APP.getValue());
                        messageObject.put("toAppID", appId);
                        JSONObject args = new JSONObject();
                        args.put("type", "fontList");
                        JSONArray fontArray = new JSONArray(GameletAPI.getFontNameList());
                        args.put("fontList", fontArray);
                        messageObject.put("args", args);
                        OpenPlatform.SendMessageToApp(messageObject.toString());
                    } catch (Exception e) {
                        Logger.error("notify font list failed, error: %s", e.getMessage());
                    }
                }
            }
        };
        // The task runs on the main looper after 1000 ms.
        notifyFontListHandler.postDelayed(notifyFontListCallback, 1000);
    }

}
