/*
 * Places an Android WebView over the game activity's window and lets native code drive it. Public
 * calls such as init, loadURL, show, hide, eval and the bridge registration methods are posted to
 * the UI thread. Page events and messages from JavaScript go back out through the native methods.
 * Pages get a window.bridge object whose functions call postMessage on the "messageHandler"
 * interface with a callback id; the Java side asks native postMessage for a result and resolves
 * the page's promise by evaluating a script. init must run first, because most later calls return
 * without effect while m_webView is null, and static fields track the single fullscreen custom
 * (video) view across all instances.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings({"SameParameterValue"})
public class TitanWebView
{
    private final static String TAG = "TitanWebView";
    // The only rule for this request code is that the value passed to startActivityForResult
    // matches the one ActivityResultListener checks.
    private final static int FILE_CHOOSER_REQUEST_CODE = 41019;

    // Set through setObjPtr and returned unchanged by getObjPtr; close() zeroes it at once on the
    // calling thread, before its UI work runs.
    private long objPtr = 0;
    // When true, show() switches the window to pan for the keyboard and
    // visibleDisplayFrameListener resizes the web view to the visible frame.
    private boolean m_trackVisibleDisplayFrame;

    // Full-window container created in init and the parent of every web view createWebView makes.
    // show() and close() toggle its visibility through m_webView.getParent().
    private FrameLayout m_webViewLayout;
    // Null before init, null if the WebView could not be constructed, and replaced by a new
    // instance after the render process is lost.
    private WebView m_webView;
    // Second full-window container, added after m_webViewLayout so it draws above it; holds the
    // custom view during fullscreen video and is GONE otherwise.
    private FrameLayout m_videoFrame;

    // Orientation sampled once in init. Together with m_forcePortrait it makes show() swap axes
    // and makes moveView skip the animation.
    private boolean m_wasLandscape;
    private boolean m_forcePortrait;
    // The params set by the last show(), reapplied to the recreated view after a render process
    // crash.
    private ViewGroup.MarginLayoutParams m_lastLayoutParams;
    // Window soft input mode from before the view was first shown; hide() and hideAfterAnimation()
    // write it back.
    private int m_originalSoftInputMode;

    // One chrome client is shared by every web view createWebView makes, so a recreated view keeps
    // the same video and file chooser handling.
    private TitanWebChromeClient m_titanWebChromeClient;

    // Cached on the UI thread after each finished page, so canGoBack() answers without calling
    // into the WebView.
    private boolean m_canGoBack;
    // Only loadURL sets this, not link navigation or loadHTML, so after a renderer crash the view
    // reloads the last URL passed to loadURL.
    private String m_lastLoadedUrl;

    // A set, so registering the same name twice keeps one entry. Names are added from the native
    // thread while page loads read the set on the UI thread, so it is a copy-on-write set.
    private Set<String> m_bridgeFunctions = new CopyOnWriteArraySet<String>();

    // Reused Rect that holds the last measured frame. It starts at 0x0, so the first tracked
    // layout pass with a non-empty frame counts as a change.
    private final Rect visibleDisplayFrame = new Rect();

    // Only logs; all view setup happens in init.
    public TitanWebView()
    {
        Log.i(TAG, "TitanWebView.constructor");
    }

    // static variables
    private static TitanWebChromeClient sm_videoViewOwner;
    // Static, so one custom view is shown at a time across all instances; sm_videoViewOwner is the
    // client that showed it and gets the hide request.
    private static View sm_videoView;

    // Callback received with the custom view; onHideCustomView calls it after removing the view.
    private WebChromeClient.CustomViewCallback m_videoCallback;

    // Callback stored by the single-Uri openFileChooser path.
    private ValueCallback<Uri> m_uploadMessage;
    // Pending callback from onShowFileChooser, at most one at a time; cleared when a chooser
    // result arrives or the chooser fails to start.
    private ValueCallback<Uri[]> m_filePathCallback;

    // Lets code without an instance leave fullscreen video. Does nothing when no custom view is
    // shown; otherwise the owning client removes the view and clears both static fields.
    public static void hideCustomView()
    {
        if (sm_videoViewOwner == null)
        {
            return;
        }

        sm_videoViewOwner.onHideCustomView();
    }

    // Handles fullscreen video and file chooser requests. As an inner class it uses the enclosing
    // instance's video frame and callback fields.
    public class TitanWebChromeClient extends WebChromeClient
    {
        private TitanWebView m_titanWebView;

        public TitanWebChromeClient(TitanWebView titanWebView)
        {
            m_titanWebView = titanWebView;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // If any instance already shows a custom view, the new one is refused at once through
            // its own callback, so only one is ever added to a frame.
            if (sm_videoView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            // Recorded before the view is added, so isInCustomView() and hideCustomView() see it
            // right away.
            sm_videoView = view;
            sm_videoViewOwner = this;

            m_videoFrame.setVisibility(View.VISIBLE);
            m_videoFrame.addView(view);

            // Kept so onHideCustomView can tell the page the view closed.
            m_videoCallback = callback;
        }

        @Override
        public void onHideCustomView()
        {
            super.onHideCustomView();
            // Returns early when nothing is shown, so a second hide request, for example from
            // hideCustomView() and then from the system, does nothing.
            if (sm_videoView == null)
            {
                return;
            }

            // Hide the custom view.
            m_videoFrame.setVisibility(View.GONE);
            // Remove the custom view from its container.
            sm_videoView.setVisibility(View.GONE);
            m_videoFrame.removeView(sm_videoView);
            // The page is told the view closed before the static fields are cleared.
            m_videoCallback.onCustomViewHidden();

            // Clearing both statics lets the next onShowCustomView accept a view.
            sm_videoView = null;
            sm_videoViewOwner = null;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // Only one request is kept: an earlier pending one is answered with null, so the page
            // finishes it with no files.
            if (m_filePathCallback != null)
            {
                m_filePathCallback.onReceiveValue(null);
            }
            m_filePathCallback = filePathCallback;

            // Builds the chooser intent from the options of the page's file input.
            Intent intent = fileChooserParams.createIntent();
            try
            {
                // The result listener is only added after the activity starts. If starting throws,
                // no listener is registered.
                GameApp.getInstance().startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                GameApp.getInstance().addActivityResultListener(new ActivityResultListener());
            }
            catch (ActivityNotFoundException e)
            {
                // Returning false tells the WebView no chooser was shown, so the callback is
                // dropped here instead of being answered later.
                m_filePathCallback = null;
                return false;
            }
            // True means this code owns the callback; ActivityResultListener calls onReceiveValue
            // when the result arrives.
            return true;
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg)
        {
            m_uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            GameApp.getInstance().startActivityForResult(i, FILE_CHOOSER_REQUEST_CODE);
            GameApp.getInstance().addActivityResultListener(new ActivityResultListener());
        }

    }

    // Forwards page lifecycle, errors and URL decisions to the native methods of the owning
    // instance, and injects the JavaScript bridge as each page starts.
    public class TitanWebViewClient extends WebViewClient
    {
        private TitanWebView m_titanWebView;

        public TitanWebViewClient(TitanWebView titanWebView)
        {
            m_titanWebView = titanWebView;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            Log.i(TAG, "TitanWebViewClient.onPageStarted url:" + url);
            // Injected on every page start, because a navigation discards the previous page's
            // window.bridge.
            injectBridge(view);

            // The native callback is queued through GameApp.runOnView rather than called directly
            // from this WebView callback.
            GameApp.getInstance().runOnView(() -> m_titanWebView.onPageStarted(url));
        }

        /**
         * Builds and evaluates the script that defines window.bridge: one function per registered
         * name plus postMessage. With names "a" and "b", bridgeObject is "a: function…,b:
         * function…," and the postMessage entry then closes the object literal.
         */
        private void injectBridge(final WebView view)
        {
            StringBuilder settings = new StringBuilder();
            for (String func : m_bridgeFunctions)
            {
                // Every registered name becomes a property, each followed by a comma, so the
                // postMessage entry can follow directly. The order does not matter for object
                // properties.
                settings.append(func).append(": ").append(toRegisterFunction(func)).append(",");
            }
            String bridgeObject = settings.toString();

            // __bridgePostIndex is kept if it already exists, and each call increments it, so ids
            // look like "<random>_2", "<random>_3". Each promise's resolve is stored in
            // __bridgeCallbacks under its id until Java's postMessage evaluates it. If the page
            // set window.__bridgeResolve before injection, it is called once with the bridge and
            // then deleted.
            final String jsScript =
                "window.__bridgePostIndex = window.__bridgePostIndex || 1;" +
                "window.bridge = {" + bridgeObject + "postMessage: function(name, body) {" +
                    "return new Promise((resolve, reject) => {" +
                    "const callbackId = Math.random().toString() + '_' + (++window.__bridgePostIndex).toString();" +
                    "window.__bridgeCallbacks = window.__bridgeCallbacks || {};" +
                    "window.__bridgeCallbacks[callbackId] = resolve;" +
                    "window.messageHandler.postMessage(name, body, callbackId);" +
                    "});" +
                "}};" +
                "if (window.__bridgeResolve) {window.__bridgeResolve(window.bridge);delete window.__bridgeResolve;}" +
                "console.log(\"TitanWebView window.bridge ready!\");";

            // evaluateJavascript is called on the UI thread; its result is not used.
            GameApp.getInstance().runOnUiThread(() -> view.evaluateJavascript(jsScript, null));
        }

        @Override
        public void onPageFinished(WebView view, final String url)
        {
            super.onPageFinished(view, url);
            Log.i(TAG, "TitanWebViewClient.onPageFinished url:" + url);
            GameApp gameApp = GameApp.getInstance();

            // The WebView is read on the UI thread; the value is stored for canGoBack().
            gameApp.runOnUiThread(() -> m_canGoBack = m_webView.canGoBack());
            // Native code is told the URL only; history state goes through m_canGoBack.
            gameApp.runOnView(() -> m_titanWebView.onPageFinished(url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // From Android 6 the overload below reports errors, and its super call forwards
            // main-frame ones here, so only older versions report from this one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                onError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);

            // This overload reports failures for any resource of the page, not only the main
            // frame, so native code can get subresource URLs here.
            onError(error.getErrorCode(), error.getDescription(), request.getUrl().toString());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response)
        {
            super.onReceivedHttpError(view, request, response);

            // Any HTTP error response of the page is reported, with the status code as errorCode
            // and the reason phrase as description.
            onError(response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString());
        }

        /**
         * Logs the code, description and URL, but native code receives only the failing URL.
         */
        private void onError(final int errorCode, final CharSequence description, final String failingUrl)
        {
            Log.i(TAG, "TitanWebViewClient.onReceivedError errorCode:" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
            GameApp.getInstance().runOnView(() -> m_titanWebView.onReceivedError(failingUrl));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url)
        {
            // The base class result is ignored; native code alone decides.
            super.shouldOverrideUrlLoading(view, url);
            Log.i(TAG, "TitanWebViewClient.shouldOverrideUrlLoading url:" + url);

            // Returning true keeps the WebView from loading the URL itself; false lets it load.
            return m_titanWebView.shouldOverrideUrlLoading(url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Visibility and alpha are captured before the old view is destroyed, so the new view
            // can restore them. Returning true tells the system the crash is handled, so the app
            // process is not killed.
            final int visibility = view.getVisibility();
            final float alpha = view.getAlpha();
            Log.i(TAG, "TitanWebViewClient.onRenderProcessGone. Was visible: " + (visibility == View.VISIBLE));
            // Without a GameApp instance nothing is recreated, but true is still returned.
            if (GameApp.getInstance() != null)
            {
                GameApp.getInstance().runOnUiThread(() ->
                {
                    // Recreate the webview and load url based on last url accessed.
                    Log.i(TAG, "TitanWebViewClient crashed, loading previous url: " + m_lastLoadedUrl);
                    // The old view is removed and destroyed first. A WebView whose render process
                    // is gone cannot be used again.
                    m_webViewLayout.removeView(m_webView);
                    m_webView.destroy();
                    m_webView = null;

                    // createWebView adds the new view to the same layout, invisible at alpha 0;
                    // the captured visibility and alpha are applied below.
                    createWebView();
                    // The new web view gets the placement show() last gave the old one.
                    if (m_lastLayoutParams != null)
                    {
                        m_webView.setLayoutParams(m_lastLayoutParams);
                    }
                    if (m_lastLoadedUrl != null)
                    {
                        m_webView.loadUrl(m_lastLoadedUrl);
                    }
                    m_webView.setVisibility(visibility);
                    m_webView.setAlpha(alpha);
                });
            }

            return true;
        }
    }

    // Creates a WebView that starts invisible, transparent and at alpha 0 until show() and
    // setAlpha() change it. m_webViewLayout must already exist, since the view is added to it.
    private void createWebView()
    {
        try
        {
            // The constructor can throw when the system WebView provider is unavailable. m_webView
            // then stays null, and the calls that use it do nothing.
            m_webView = new WebView(GameApp.getInstance());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Webview unavailable on the device");
            m_webView = null;
            return;
        }

        m_webView.setVisibility(View.INVISIBLE);
        m_webView.setBackgroundColor(Color.TRANSPARENT);
        m_webView.setAlpha(0.0f);
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setDomStorageEnabled(true);
        // A new view client per view, bound to this instance; the chrome client is the shared one.
        m_webView.setWebViewClient(new TitanWebViewClient(this));
        m_webView.setWebChromeClient(m_titanWebChromeClient);
        // Exposes this object as window.messageHandler, which the bridge script's postMessage
        // calls.
        m_webView.addJavascriptInterface(this, "messageHandler");
        m_webViewLayout.addView(m_webView);
    }

    // m_forcePortrait is set on the calling thread; everything else runs on the UI thread. Once a
    // web view exists, repeat calls do nothing.
    public void init(final boolean enableDebugging, final boolean forcePortrait)
    {
        final GameApp gameApp = GameApp.getInstance();
        m_forcePortrait = forcePortrait;

        gameApp.runOnUiThread(() ->
                              {
                                  Log.i(TAG, "TitanWebView.init");
                                  if (m_webView == null)
                                  {
                                      // Sampled once, so later rotations do not change how show()
                                      // and moveView behave.
                                      m_wasLandscape = gameApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                                      // Base layout
                                      m_webViewLayout = new FrameLayout(gameApp);
                                      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                      m_webViewLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                      // addContentView places the layout above the existing window
                                      // content, over the game view.
                                      gameApp.getWindow().addContentView(m_webViewLayout, layoutParams);

                                      // Set up video viewer
                                      m_titanWebChromeClient = new TitanWebChromeClient(this);

                                      // WebView element
                                      createWebView();
                                      // On failure no layout listener or video frame is created,
                                      // and later calls find m_webView null and return.
                                      if (m_webView == null)
                                      {
                                          return;
                                      }

                                      // Runs on every layout pass of the view tree, but only acts
                                      // while tracking is enabled.
                                      m_webView.getViewTreeObserver().addOnGlobalLayoutListener(this::visibleDisplayFrameListener);

                                      m_videoFrame = new FrameLayout(gameApp);
                                      FrameLayout.LayoutParams videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                      m_videoFrame.setVisibility(View.GONE);
                                      videoViewLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                      gameApp.getWindow().addContentView(m_videoFrame, videoViewLayoutParams);

                                      if (enableDebugging)
                                      {
                                          // The debugging switch is process-wide and static: it
                                          // applies to every WebView, and passing false here does
                                          // not turn it off.
                                          WebView.setWebContentsDebuggingEnabled(true);
                                      }
                                  }
                              });
    }

    // Plain field write that affects the next show() and the next layout pass.
    public void setTrackVisibleDisplayFrameEnabled(boolean enable)
    {
        m_trackVisibleDisplayFrame = enable;
    }

    // Hides, clears and blanks the view without destroying it, so later loadURL and show calls can
    // reuse it.
    public void close()
    {
        GameApp gameApp = GameApp.getInstance();
        objPtr = 0;
        gameApp.runOnUiThread(() ->
                              {
                                  Log.i(TAG, "TitanWebView.close");
                                  if (m_webView == null)
                                  {
                                      return;
                                  }
                                  hide();
                                  // Interface changes take effect on the next page load, which is
                                  // the about:blank load below, so pages after that cannot call
                                  // postMessage.
                                  m_webView.removeJavascriptInterface("messageHandler");
                                  m_webView.clearHistory();
                                  m_webView.clearCache(true);

                                  // Loading a blank page ensures that the WebView isn't doing anything afterwards.
                                  m_webView.loadUrl("about:blank");
                                  m_webView.freeMemory();

                                  ((View) m_webView.getParent()).setVisibility(View.GONE);
                              });
    }

    // The URL is recorded only when a web view exists, for reload after a renderer crash.
    public void loadURL(final String url)
    {
        GameApp gameApp = GameApp.getInstance();

        gameApp.runOnUiThread(() ->
                              {
                                  Log.i(TAG, "TitanWebView.loadURL(" + url + ")");

                                  if (m_webView != null)
                                  {
                                      m_webView.loadUrl(url);
                                      m_lastLoadedUrl = url;
                                  }
                              });
    }

    // The HTML is not recorded in m_lastLoadedUrl, so after a renderer crash the last URL from
    // loadURL is loaded instead.
    public void loadHTML(String html)
    {
        GameApp gameApp = GameApp.getInstance();
        // Base64, so '%' and '#' in the HTML are not read as URL escapes.
        gameApp.runOnUiThread(() ->
                              {
                                  if (m_webView != null)
                                  {
                                      m_webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
                                  }
                              });
    }

    // Only makes the given view visible; there is no animation and no field of this class changes.
    public void slideUp(View webView)
    {
        webView.setVisibility(View.VISIBLE);
    }

    // Runs the script in the current page with its result discarded; does nothing while m_webView
    // is null.
    public void eval(String script)
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  if (m_webView != null)
                                  {
                                      m_webView.evaluateJavascript(script, null);
                                  }
                              });
    }

    // Called by the WebView on its JavaScript thread. The native postMessage runs there
    // synchronously, and only its result is sent to the UI thread. For callbackId "x_2" and result
    // "ok", the evaluated script is window.__bridgeCallbacks["x_2"]("ok") and then the entry is
    // deleted, so the page's promise resolves to "ok".
    @JavascriptInterface
    public void postMessage(final String funcName, final String message, final String callbackId)
    {
        final String result = postMessage(funcName, message);

        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  // The result is passed as an escaped JS string literal
                                  String callbackKey = JSONObject.quote(String.valueOf(callbackId));
                                  // String.valueOf turns a null result into the text "null", so
                                  // the page receives the string "null" rather than null.
                                  String script = "window.__bridgeCallbacks[" + callbackKey + "](" + JSONObject.quote(String.valueOf(result)) + ");delete window.__bridgeCallbacks[" + callbackKey + "];";
                                  m_webView.evaluateJavascript(script, null);
                              });
    }

    // Adds the name to the set for future page starts and defines it on the current page at once.
    // The name is pasted into the script unquoted, so it has to be a plain JavaScript identifier
    // for the script to parse; "getUser" becomes window.bridge.getUser.
    public void registerBridgeFunction(String name)
    {
        m_bridgeFunctions.add(name);
        Log.i(TAG, "TitanWebView.registerBridgeFunction(" + name + ")");

        final String register = "window.bridge = window.bridge || {};window.bridge." + name + " = " + toRegisterFunction(name) + ";";

        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  if (m_webView != null)
                                  {
                                      m_webView.evaluateJavascript(register, null);
                                  }
                              });
    }

    // Removed from the set, so the next injection leaves it out, and deleted from the current
    // page's bridge.
    public void unregisterBridgeFunction(String name)
    {
        m_bridgeFunctions.remove(name);
        Log.i(TAG, "TitanWebView.unregisterBridgeFunction(" + name + ")");

        final String register = "delete window.bridge." + name + ";";

        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  if (m_webView != null)
                                  {
                                      m_webView.evaluateJavascript(register, null);
                                  }
                              });
    }

    // Reads the soft input mode of the activity that hosts the web view, or 0 when its context is
    // not an Activity. Needs a non-null m_webView.
    private int getSoftInputMode()
    {
        Activity activity = null;

        Context context = m_webView.getContext();
        if (context instanceof Activity)
        {
            activity = (Activity) context;
        }

        if (activity != null)
        {
            return activity.getWindow().getAttributes().softInputMode;
        }

        return 0;
    }

    // No-op when the web view's context is not an Activity.
    private void setSoftInputMode(int softInputMode)
    {
        Activity activity = null;
        Context context = m_webView.getContext();
        if (context instanceof Activity)
        {
            activity = (Activity) context;
        }
        if (activity != null)
        {
            activity.getWindow().setSoftInputMode(softInputMode);
        }
    }

    // The generated function forwards to bridge.postMessage under the given name, with params
    // defaulting to the empty string; bridge is looked up when the function runs.
    static String toRegisterFunction(String name)
    {
        return "function(params = '') { return bridge.postMessage(\"" + name + "\", params); }";
    }

    // Native handler for bridge calls; its return value becomes the value of the page's promise.
    public native String postMessage(String funcName, String message);

    public native void onPageStarted(String url);

    public native void onPageFinished(String url);

    public native void onReceivedError(String url);

    // Native answer returned by shouldOverrideUrlLoading: true stops the WebView from loading the
    // URL.
    public native boolean shouldOverrideUrlLoading(String url);

    // Called through runOnView when GestureListener detects a right swipe.
    public native void onSwipeRight();

    // Called through runOnView at the end of hideAfterAnimation.
    public native void hideNative();

    // Percent of normal text size, where 100 is the default; 150 shows text at 1.5 times its size.
    public void setTextZoom(final int percent)
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  if (m_webView != null && m_webView.getSettings() != null)
                                  {
                                      m_webView.getSettings().setTextZoom(percent);
                                      Log.i(TAG, "TitanWebView.setTextZoom(" + percent + ")");
                                  }
                              }
        );
    }

    // Makes the view and its parent visible and places the view. Coordinates are divided by the
    // game view's scale: with scale 2, x=100 and w=800 give a left margin of 50 and a width of
    // 400. show() does not reset alpha, so after hide() the view stays transparent until setAlpha
    // is called.
    public void show(final int x, final int y, final int w, final int h)
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  if (m_webView == null)
                                  {
                                      return;
                                  }
                                  // Saved when the view is not shown yet, so a second show() keeps
                                  // the mode from before the first, and written back by hide() and
                                  // hideAfterAnimation().
                                  final int mode = getSoftInputMode();
                                  if (m_webView.getVisibility() != View.VISIBLE)
                                  {
                                      m_originalSoftInputMode = mode;
                                  }
                                  if (m_trackVisibleDisplayFrame)
                                  {
                                      // Pan instead of resizing when the keyboard appears.
                                      setSoftInputMode((mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                  }
                                  Log.i(TAG, "TitanWebView.show(" + x + "," + y + "," + w + "," + h + ")");

                                  m_webView.setVisibility(View.VISIBLE);
                                  ((View) m_webView.getParent()).setVisibility(View.VISIBLE);

                                  // When the params cannot hold margins, the view is left visible
                                  // but unplaced.
                                  if (!(m_webView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
                                  {
                                      // Cant position view since the layout type is not margin/linear/relative
                                      Log.i(TAG, "TitanWebView.bat layout type");
                                      return;
                                  }

                                  ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) m_webView.getLayoutParams();

                                  float scaleFactorX = GameApp.getInstance().getView().getScaleX();
                                  float scaleFactorY = GameApp.getInstance().getView().getScaleY();
                                  // Forced portrait requests portrait, hides the stage view and
                                  // swaps axes: w=1920 and h=1080 at scale 1 give a width of 1080
                                  // and a height of 1920. restoreOrientation() undoes the first
                                  // two steps.
                                  if (m_forcePortrait && m_wasLandscape)
                                  {
                                      gameApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                                      setStageViewVisibility(View.INVISIBLE);
                                      setSystemUiVisibility();

                                      mlp.width = (int) ((float) h / scaleFactorY);
                                      mlp.height = (int) ((float) w / scaleFactorX);

                                      mlp.leftMargin = (int) ((float) y / scaleFactorY);
                                      mlp.topMargin = (int) ((float) x / scaleFactorX);
                                  }
                                  else
                                  {
                                      mlp.width = (int) ((float) w / scaleFactorX);
                                      mlp.height = (int) ((float) h / scaleFactorY);

                                      mlp.leftMargin = (int) ((float) x / scaleFactorX);
                                      mlp.topMargin = (int) ((float) y / scaleFactorY);
                                  }

                                  // Stored so the render crash recovery gives the new view the
                                  // same placement.
                                  m_lastLayoutParams = mlp;
                                  m_webView.setLayoutParams(mlp);
                              });
    }

    // The from and to values are offsets from the view's own position, divided by the game view's
    // scale. A duration in seconds becomes milliseconds: 0.25 gives 250.
    public void moveView(float fromX, float fromY, float toX, float toY, float fromAlpha, float toAlpha, float duration, final boolean hide)
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  Log.i(TAG, "TitanWebView.moveView");
                                  if (m_webView == null)
                                  {
                                      return;
                                  }
                                  if (!m_forcePortrait || !m_wasLandscape)
                                  {
                                      float scaleFactorX = GameApp.getInstance().getView().getScaleX();
                                      float scaleFactorY = GameApp.getInstance().getView().getScaleY();

                                      TranslateAnimation animation = new TranslateAnimation((int) (fromX / scaleFactorX), (int) (toX / scaleFactorX),
                                                                                            (int) (fromY / scaleFactorY), (int) (toY / scaleFactorY));

                                      animation.setDuration((int) (duration * 1000.0f));
                                      // Fill-after keeps the view drawn at its end offset after
                                      // the animation.
                                      animation.setFillAfter(true);

                                      animation.setAnimationListener(new Animation.AnimationListener()
                                      {
                                          @Override
                                          public void onAnimationStart(Animation animation)
                                          {
                                          }

                                          @Override
                                          public void onAnimationEnd(Animation animation)
                                          {
                                              if (hide)
                                              {
                                                  hideAfterAnimation();
                                              }
                                          }

                                          @Override
                                          public void onAnimationRepeat(Animation animation)
                                          {
                                          }
                                      });

                                      m_webView.startAnimation(animation);
                                  }
                                  else
                                  {
                                      // In forced portrait there is no animation, and a requested
                                      // hide happens at once.
                                      if (hide)
                                      {
                                          hideAfterAnimation();
                                      }
                                  }
                              });
    }

    // Alpha 0 makes the view invisible to the eye while its visibility stays VISIBLE.
    public void setAlpha(float alpha)
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  if (m_webView != null)
                                  {
                                      m_webView.setAlpha(alpha);
                                  }
                              });
    }

    // Unlike hide(), sets both the view and its parent to GONE and notifies native code through
    // hideNative; the keyboard is not hidden. Runs directly on the UI thread and needs a non-null
    // m_webView.
    private void hideAfterAnimation()
    {
        m_webView.setVisibility(View.GONE);
        ((View) m_webView.getParent()).setVisibility(View.GONE);
        setSoftInputMode(m_originalSoftInputMode);

        GameApp.getInstance().runOnView(this::hideNative);
    }

    // INVISIBLE keeps the view's place in the layout, and the parent stays visible. Native code is
    // not notified here.
    public void hide()
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  Log.i(TAG, "TitanWebView.hide");
                                  if (m_webView == null)
                                  {
                                      return;
                                  }
                                  m_webView.setAlpha(0.0f);
                                  m_webView.setVisibility(View.INVISIBLE);
                                  hideKeyboard();
                                  setSoftInputMode(m_originalSoftInputMode);
                              });
    }

    // Static counterpart to the forced-portrait branch of show(): restores the orientation stored
    // in GameApp.requestedOrientation and shows the stage view again.
    public static void restoreOrientation()
    {
        GameApp.getInstance().setRequestedOrientation(GameApp.getInstance().requestedOrientation);
        setStageViewVisibility(View.VISIBLE);
    }

    // Hides the keyboard using the web view's window token and clears its focus. GameApp then
    // reapplies its system UI now and again after 2000 ms. Needs a non-null m_webView.
    private void hideKeyboard()
    {
        GameApp gameApp = GameApp.getInstance();

        InputMethodManager imm = (InputMethodManager) gameApp.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(m_webView.getWindowToken(), 0);
        }
        m_webView.clearFocus();

        gameApp.setSystemUiVisibility();
        gameApp.setSystemUiVisibilityDelayed(2000L);
    }

    // Counts a VISIBLE view as visible even at alpha 0, and is false before init.
    public boolean isVisible()
    {
        return m_webView != null && m_webView.getVisibility() == View.VISIBLE;
    }

    public void goBack()
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  Log.i(TAG, "TitanWebView.goBack");
                                  if (m_webView == null)
                                  {
                                      return;
                                  }
                                  m_webView.goBack();
                              });
    }

    public void reload()
    {
        GameApp gameApp = GameApp.getInstance();
        gameApp.runOnUiThread(() ->
                              {
                                  Log.i(TAG, "TitanWebView.reload");
                                  if (m_webView == null)
                                  {
                                      return;
                                  }
                                  m_webView.reload();
                              });
    }

    // A view has one touch listener, so this replaces any listener set by setIgnoreTouches, and
    // setIgnoreTouches replaces this one.
    public void addSwipeRightRecognizer()
    {
        GameApp gameApp = GameApp.getInstance();

        gameApp.runOnUiThread(() ->
                              {
                                  final GestureDetector gestureDetector = new GestureDetector(GameApp.getInstance(), new GestureListener(this));

                                  Log.i(TAG, "TitanWebView.addSwipeRightRecognizer");
                                  if (m_webView == null)
                                  {
                                      return;
                                  }
                                  m_webView.setOnTouchListener((v, event) ->
                                                               {
                                                                   // will first pass the gesture detector
                                                                   return gestureDetector.onTouchEvent(event);
                                                               });
                              });
    }

    // With ignore set, every touch is also sent to the game view, and false is returned so the web
    // view still handles it. Passing false removes any listener, including the swipe recognizer.
    public void setIgnoreTouches(boolean ignore)
    {
        if (ignore)
        {
            GameApp.getInstance().runOnUiThread(() ->
                                                {
                                                    if (m_webView == null)
                                                    {
                                                        return;
                                                    }
                                                    m_webView.setOnTouchListener(new View.OnTouchListener()
                                                    {
                                                        @Override
                                                        public boolean onTouch(View view, MotionEvent motionEvent)
                                                        {
                                                            GameApp.getInstance().getView().dispatchTouchEvent(motionEvent);
                                                            return false;
                                                        }
                                                    });
                                                });
        }
        else
        {
            // Queued like the ignore case, so the two run in the order they were asked for.
            GameApp.getInstance().runOnUiThread(() ->
                                                {
                                                    if (m_webView != null)
                                                    {
                                                        m_webView.setOnTouchListener(null);
                                                    }
                                                });
        }
    }

    // Immersive fullscreen flags applied to the web view, used by the forced-portrait branch of
    // show().
    private void setSystemUiVisibility()
    {
        m_webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        // hide nav bar
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        // hide status bar
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Looks up the view with id R.id.stage in the window; does nothing when it is absent.
    private static void setStageViewVisibility(int visibility)
    {
        final View stageView = GameApp.getInstance().getWindow().findViewById(R.id.stage);
        if (stageView != null)
        {
            stageView.setVisibility(visibility);
        }
    }

    // Detects a rightward fling and reports it to native code through runOnView.
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private TitanWebView m_titanWebView;

        public GestureListener(TitanWebView titanWebView)
        {
            m_titanWebView = titanWebView;
        }

        /**
         * Pixel distance and pixels-per-second speed a fling must exceed.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY)
        {
            // A swipe from x=50 to x=200 moves 150 > 120, so with velocityX 300 it counts.
            // Leftward flings give a negative difference and never count.
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
            {
                GameApp.getInstance().runOnView(() -> m_titanWebView.onSwipeRight());
            }
            // Returns false whether or not a swipe was found.
            return false;
        }
    }

    // Resizes the web view to the window's visible frame, for example from 2400 to 1600 high when
    // an 800-pixel keyboard opens. It only acts when the size changed, so the layout pass started
    // by requestLayout finds the same size and stops there.
    private void visibleDisplayFrameListener()
    {
        if (m_trackVisibleDisplayFrame)
        {
            final int oldVisibleDisplayFrameHeight = visibleDisplayFrame.height();
            final int oldVisibleDisplayFrameWidth = visibleDisplayFrame.width();

            // The visibleDisplayFrame equals the view's rect. The height reduces, when the keyboard
            // is shown.
            m_webViewLayout.getWindowVisibleDisplayFrame(visibleDisplayFrame);
            final int newVisibleDisplayFrameHeight = visibleDisplayFrame.height();
            final int newVisibleDisplayFrameWidth = visibleDisplayFrame.width();

            if (oldVisibleDisplayFrameHeight != newVisibleDisplayFrameHeight ||
                oldVisibleDisplayFrameWidth != newVisibleDisplayFrameWidth)
            {
                // Stretch the web view to match the visibleDisplayFrame.
                Log.d(TAG, "Setting TitanWebView width to " + newVisibleDisplayFrameWidth + " and height to " + newVisibleDisplayFrameHeight);
                // The cast holds because the parent is the FrameLayout m_webViewLayout. Width and
                // height from show() are overwritten; margins stay.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_webView.getLayoutParams();
                layoutParams.height = newVisibleDisplayFrameHeight;
                layoutParams.width = newVisibleDisplayFrameWidth;
                layoutParams.gravity = Gravity.TOP;
                m_webView.requestLayout();
            }
        }
    }

    // Each file chooser start adds a new instance. It ignores other request codes and stays
    // registered until a result with the chooser code arrives.
    private class ActivityResultListener implements GameApp.OnActivityResultListener
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent)
        {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE)
            {
                // Canceled gives null and OK gives the parsed URIs. Any other result code leaves
                // the callback unanswered, but it is still cleared.
                if (m_filePathCallback != null)
                {
                    if (resultCode == Activity.RESULT_CANCELED)
                    {
                        m_filePathCallback.onReceiveValue(null);
                    }
                    else if (resultCode == Activity.RESULT_OK)
                    {
                        m_filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    }
                    m_filePathCallback = null;
                }

                GameApp.getInstance().removeActivityResultListener(this);
            }
        }
    }

    // Static; true while any instance shows a custom view.
    public static boolean isInCustomView()
    {
        return sm_videoView != null;
    }

    // Value cached at the last finished page; false before any page has finished.
    public boolean canGoBack()
    {
        return m_canGoBack;
    }

    // Stores the value for getObjPtr; this class never uses it otherwise.
    public void setObjPtr(long ptr)
    {
        objPtr = ptr;
    }

    public long getObjPtr()
    {
        return objPtr;
    }
}
