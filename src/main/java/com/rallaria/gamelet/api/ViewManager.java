/*
 * Manages embedded PxView windows: each one is tracked as a PxViewWrapper in a shared set and
 * grouped by app id into AppState entries that hold the app's visibility. A wrapper is registered
 * first, either with an app id, page and position or as a bare view that bindAppIdAndPage names
 * later. The window delegates find that wrapper on the calling thread and return a result at once.
 * They then run the view work (create, load, message, close) on the main thread. Visibility calls
 * reach only views added through bindAppState, which a window creation performs and a destroy or
 * closeAll undoes.
 */
package com.rallaria.gamelet.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronix.embedded.PxView;
import com.pelronix.embedded.PxViewListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class ViewManager {
    /**
     * Held weakly so the manager never keeps an activity alive; window creation reads it later on
     * the main thread and gives up with a log if it has been collected.
     */
    private static WeakReference<Activity> gActivity;
    /**
     * Ids start at 1 and rise by one per wrapper, so the first wrapper gets 1 and the next 2; -1
     * is left free to mean "no view".
     */
    private static int gIncreasingViewId = 1;
    /**
     * Every iteration over this set is wrapped in synchronized on the set itself, because a
     * synchronized collection only guards single calls and iterating without the lock can fail
     * under concurrent add or remove.
     */
    private static final Set<PxViewWrapper> gPxViewWrapperSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * Maps an app id to the shared state of all its views; an entry exists only while at least one
     * view is bound to it.
     */
    private static final Map<String, AppState> gAppStateMap = Collections.synchronizedMap(new HashMap<>());

    private static native void NativeInitialize();

    private static native void NativeDeinitialize();

    public static void initialize(Activity activity) {
        gActivity = new WeakReference<>(activity);
        NativeInitialize();
    }

    /**
     * Only the native side is torn down; the stored activity, wrappers and app states stay as they
     * are.
     */
    public static void deinitialize() {
        NativeDeinitialize();
    }

    /**
     * The null check comes first so a null id answers false without scanning the set.
     */
    public static boolean isAppIdExist(String appId) {
        return null != appId && getPxViewWrappersByAppId(appId).length > 0;
    }

    public static boolean isAppPageExist(String appId, String appPage) {
        return null != appId && null != appPage && getPxViewWrapperByAppIdAndPage(appId, appPage) != null;
    }

    /**
     * Listeners are compared by identity, which works because each wrapper is given its own
     * listener instance when it is generated.
     */
    private static int getViewIdFromListener(PxViewListener listener) {
        synchronized (gPxViewWrapperSet) {
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                if (pxViewWrapper.viewListener == listener) {
                    return pxViewWrapper.viewId;
                }
            }
            return -1;
        }
    }

    /**
     * Collects all wrappers for the app into a new array, which is empty rather than null when
     * nothing matches.
     */
    private static PxViewWrapper[] getPxViewWrappersByAppId(String appId) {
        synchronized (gPxViewWrapperSet) {
            List<PxViewWrapper> pxViewWrappers = new ArrayList<>();
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                if (pxViewWrapper.appId != null && pxViewWrapper.appId.equals(appId)) {
                    pxViewWrappers.add(pxViewWrapper);
                }
            }
            return pxViewWrappers.toArray(new PxViewWrapper[pxViewWrappers.size()]);
        }
    }

    /**
     * Returns the first match of the set's iteration; if two wrappers share an app id and page,
     * which one comes back is not defined by a HashSet.
     */
    private static PxViewWrapper getPxViewWrapperByAppIdAndPage(String appId, String appPage) {
        synchronized (gPxViewWrapperSet) {
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                if (pxViewWrapper.appId != null && pxViewWrapper.appId.equals(appId) && pxViewWrapper.appPage != null && pxViewWrapper.appPage.equals(appPage)) {
                    return pxViewWrapper;
                }
            }
            return null;
        }
    }

    private static PxView getPxViewByViewId(int viewId) {
        synchronized (gPxViewWrapperSet) {
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                if (pxViewWrapper.viewId == viewId) {
                    return pxViewWrapper.view;
                }
            }
            return null;
        }
    }

    private static PxViewWrapper getPxViewWrapperByViewId(int viewId) {
        synchronized (gPxViewWrapperSet) {
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                if (pxViewWrapper.viewId == viewId) {
                    return pxViewWrapper;
                }
            }
            return null;
        }
    }

    /**
     * Sizes the view from the wrapper and gives it the wrapper's listener, so callbacks from this
     * view can be traced back to the wrapper.
     */
    private static View createPxViewForPxViewWrapper(Activity activity, PxViewWrapper pxViewWrapper) {
        pxViewWrapper.view = new PxView(activity, pxViewWrapper.width, pxViewWrapper.height);
        pxViewWrapper.view.SetPxListener(pxViewWrapper.viewListener);
        return pxViewWrapper.view;
    }

    /**
     * Registers a wrapper with no app id or page, position 0,0 and an externally placed view;
     * lookups by app id miss it until bindAppIdAndPage names it.
     */
    private static PxViewWrapper generatePxViewWrapper(int width, int height) {
        return generatePxViewWrapper(null, null, 0, 0, width, height, false);
    }

    private static int generateViewId() {
        return gIncreasingViewId++;
    }

    /**
     * Returns the wrapper's view id as soon as the wrapper is found, before the main-thread work
     * runs, so a later failure there is only logged and never reaches the caller.
     */
    private static int createWindowWithUrlDelegate(String appId, String winInfo, String appUriPath) {
        String appPageName;
        try {
            JSONObject json = new JSONObject(winInfo);
            if (json.has("appPage")) {
                //页面名称
                appPageName = json.getString("appPage");
            } else {
                // A winInfo of "{}" has no page key and so targets the "index" page of the app.
                appPageName = "index";
            }
        } catch (JSONException e) {
            // Malformed winInfo JSON is reported as invalid arguments before any lookup.
            return EGameletErrorCode.InvalidArgs.getValue();
        }

        // The wrapper must already be registered under this app id and page; this call never
        // creates one.
        final PxViewWrapper wrapper = getPxViewWrapperByAppIdAndPage(appId, appPageName);
        if (wrapper == null) {
            Logger.error("createWindowWithUrl failed, appId %s not found in gPxViewWrapperSet.", appId);
            return EGameletErrorCode.AppIdNotFound.getValue();
        }

        GameletUtil.callInMainThread(new Runnable() {
            @Override
            public void run() {
                // Internally maintained wrappers get a fresh view added to the decor view and
                // placed with margins x, y. For other wrappers, a view supplied earlier through
                // createPxView is expected.
                if (wrapper.internalMaintainView) {
                    Activity activity = null;
                    if (gActivity != null) {
                        activity = gActivity.get();
                    }
                    if (activity == null) {
                        Logger.error("CreateWindowWithUrl failed, gActivity is null. appId: %s, viewId: %d", wrapper.appId, wrapper.viewId);
                        return;
                    }

                    View view = createPxViewForPxViewWrapper(activity, wrapper);
                    ((FrameLayout) activity.getWindow().getDecorView()).addView(view);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(wrapper.width, wrapper.height);
                    layoutParams.leftMargin = wrapper.x;
                    layoutParams.topMargin = wrapper.y;
                    view.setLayoutParams(layoutParams);
                }

                // Catches a non-internal wrapper whose view was never created.
                if (wrapper.view == null) {
                    Logger.error("CreateWindowWithUrl failed, wrapper.view is null. appId: %s, viewId: %d", wrapper.appId, wrapper.viewId);
                    return;
                }

                // A non-zero load result is logged but does not stop the rest, so the window info
                // is still stored, the view joins its app state, and the created callback still
                // fires.
                int ret = wrapper.view.PageLoadUrl(appUriPath);
                if (ret != 0) {
                    Logger.error("CreateWindowWithUrl failed, PageLoadUrl return %d. appId: %s, viewId: %d", ret, wrapper.appId, wrapper.viewId);
                }
                wrapper.windowInfo = winInfo;
                bindAppState(appId, wrapper.view);
                GameDelegate.OnViewCreated(appId, winInfo);
            }
        });

        return wrapper.viewId;
    }

    /**
     * Answers 0 once the view id is known; closing happens later on the main thread.
     */
    private static int destroyWindowDelegate(int viewId, String winInfo) {
        final PxViewWrapper wrapper = getPxViewWrapperByViewId(viewId);
        if (wrapper == null) {
            Logger.warning("destroyWindow failed, viewId %d not found in gPxViewWrapperSet.", viewId);
            return EGameletErrorCode.ViewIdNotFound.getValue();
        }

        GameletUtil.callInMainThread(new Runnable() {
            @Override
            public void run() {
                if (wrapper.view == null) {
                    Logger.warning("destroyWindow failed, wrapper.view is null. appId: %s, viewId: %d", wrapper.appId, wrapper.viewId);
                    return;
                }

                // The page is closed and the view leaves its app's state before listeners are told
                // the window is about to be destroyed.
                int ret = wrapper.view.PageClose();
                if (ret != 0) {
                    Logger.error("destroyWindowDelegate PageClose failed, ret: %d", ret);
                }

                unbindAppState(wrapper.appId, wrapper.view);

                GameDelegate.OnViewAboutToDestroy(wrapper.appId, winInfo);

                // Internal wrappers are dropped from the set and their view detached from its
                // parent. External wrappers stay registered with only their app link removed, so
                // the same view can be bound again.
                if (wrapper.internalMaintainView) {
                    removePxViewWrapper(wrapper);

                    ViewGroup viewGroup = (ViewGroup) wrapper.view.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(wrapper.view);
                    }
                } else {
                    wrapper.unbindApp();
                }//destory the App connection.



            }
        });
        return 0;
    }

    /**
     * Returns 0 once the view id is known; a delivery failure on the main thread is only logged.
     */
    private static int sendMsgToWindowDelegate(int viewId, String msg) {
        final PxViewWrapper wrapper = getPxViewWrapperByViewId(viewId);
        if (wrapper == null) {
            Logger.error("sendMsgToWindow failed, viewId %d not found in gPxViewWrapperSet.", viewId);
            return EGameletErrorCode.ViewIdNotFound.getValue();
        }

        GameletUtil.callInMainThread(new Runnable() {
            @Override
            public void run() {
                if (wrapper.view == null) {
                    Logger.error("sendMsgToWindow failed, wrapper.view is null. appId: %s, viewId: %d", wrapper.appId, wrapper.viewId);
                    return;
                }

                int ret = wrapper.view.PageSendMsg(msg);
                if (ret != 0) {
                    Logger.error("PageSendMessage failed, ret: %d, appId: %s, viewId: %d, msg: %s", ret, wrapper.appId, wrapper.viewId, msg);
                }
            }
        });
        return 0;
    }

    static PxViewWrapper getPxViewWrapperByListener(PxViewListener listener) {
        synchronized (gPxViewWrapperSet) {
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                if (pxViewWrapper.viewListener == listener) {
                    return pxViewWrapper;
                }
            }
            return null;
        }
    }

    /**
     * Adds the wrapper to the shared set before returning it, so it is findable as soon as this
     * call ends.
     */
    public static PxViewWrapper generatePxViewWrapper(String appId, String appPage, int x, int y, int width, int height, boolean internalMaintainView) {
        PxViewWrapper pxViewWrapper = new PxViewWrapper();
        pxViewWrapper.appId = appId;
        pxViewWrapper.appPage = appPage;
        pxViewWrapper.x = x;
        pxViewWrapper.y = y;
        pxViewWrapper.width = width;
        pxViewWrapper.height = height;
        pxViewWrapper.viewId = generateViewId();
        pxViewWrapper.internalMaintainView = internalMaintainView;
        pxViewWrapper.viewListener = new PxViewListenerImpl();
        synchronized (gPxViewWrapperSet) {
            gPxViewWrapperSet.add(pxViewWrapper);
        }
        return pxViewWrapper;
    }

    /**
     * Unbinding and removal happen under one lock, so no lookup sees a wrapper that is still in
     * the set but already unbound.
     */
    static void removePxViewWrapper(PxViewWrapper pxViewWrapper) {
        synchronized (gPxViewWrapperSet) {
            pxViewWrapper.unbindApp();
            gPxViewWrapperSet.remove(pxViewWrapper);
        }
    }

    /**
     * The caller owns placement of the returned view; the wrapper is created as not internally
     * maintained.
     */
    public static View createPxView(Activity activity, int width, int height) {
        PxViewWrapper pxViewWrapper = generatePxViewWrapper(width, height);
        return createPxViewForPxViewWrapper(activity, pxViewWrapper);
    }

    /**
     * An app with no bound views has no entry and reads as not visible.
     */
    public static boolean isAppVisible(String appId) {
        synchronized (gAppStateMap) {
            if (!gAppStateMap.containsKey(appId)) {
                return false;
            }

            return gAppStateMap.get(appId).visible;
        }
    }

    /**
     * Fails with AppIdNotFound until a window of the app has been created. The new flag is applied
     * to every bound view while the map lock is held.
     */
    public static int setAppVisibility(String appId, boolean visible) {
        synchronized (gAppStateMap) {
            if (!gAppStateMap.containsKey(appId)) {
                return EGameletErrorCode.AppIdNotFound.getValue();
            }

            AppState appState = gAppStateMap.get(appId);
            appState.visible = visible;
            appState.applyToAllViews();
        }

        return EGameletErrorCode.Success.getValue();
    }

    /**
     * Matches the wrapper by view identity; a view that was not created here is ignored without
     * error.
     */
    public static void bindAppIdAndPage(String appId, String appPage, View view) {
        synchronized (gPxViewWrapperSet) {
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                if (pxViewWrapper.view == view) {
                    pxViewWrapper.appId = appId;
                    pxViewWrapper.appPage = appPage;
                    return;
                }
            }
        }
    }

    /**
     * Works on the calling thread, not through the main-thread helper the delegates use.
     */
    public static void closeAll() {
        Set<PxViewWrapper> wrappersToRemove = Collections.synchronizedSet(new HashSet<>());
        // Close PxView first
        synchronized (gPxViewWrapperSet) {
            for (PxViewWrapper pxViewWrapper : gPxViewWrapperSet) {
                // Every view leaves its app's state, so closed views no longer answer visibility
                // calls.
                unbindAppState(pxViewWrapper.appId, pxViewWrapper.view);
                if (pxViewWrapper.internalMaintainView) {
                    wrappersToRemove.add(pxViewWrapper);
                } else {
                    if (pxViewWrapper.view != null) {
                        pxViewWrapper.view.PageClose();
                    }
                    pxViewWrapper.unbindApp();
                }
            }

            // Internal wrappers are removed only after the first loop ends, since removing from a
            // set while iterating it would break the iteration.
            for (PxViewWrapper pxViewWrapper : wrappersToRemove) {
                // Close the page, then remove the view from view tree
                if (pxViewWrapper.view != null) {
                    pxViewWrapper.view.PageClose();
                    ViewGroup viewGroup = (ViewGroup) pxViewWrapper.view.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(pxViewWrapper.view);
                    }
                }

                gPxViewWrapperSet.remove(pxViewWrapper);
            }
        }
    }

    /**
     * The first view bound for an app id creates its state entry; later views join the existing
     * one.
     */
    public static void bindAppState(String appId, View view) {
        synchronized (gAppStateMap) {
            if (!gAppStateMap.containsKey(appId)) {
                AppState appState = new AppState();
                appState.addView(view);
                gAppStateMap.put(appId, appState);
            } else {
                AppState appState = gAppStateMap.get(appId);
                appState.addView(view);
            }
        }
    }

    /**
     * When the last view leaves, the entry is removed, after which isAppVisible returns false and
     * setAppVisibility returns AppIdNotFound for that app.
     */
    public static void unbindAppState(String appId, View view) {
        synchronized (gAppStateMap) {
            if (gAppStateMap.containsKey(appId)) {
                AppState appState = gAppStateMap.get(appId);
                appState.removeView(view);
                if (appState.isEmpty()) {
                    gAppStateMap.remove(appId);
                }
            }
        }
    }
}
