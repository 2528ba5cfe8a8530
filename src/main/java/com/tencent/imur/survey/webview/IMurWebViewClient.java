/*
 * Hooks the survey web view's page lifecycle: it logs navigation, signals finished loads and
 * main-frame load errors to WebViewManager, and can answer resource requests from FileCache.
 * Interception logic lives in the URL-based shouldInterceptRequest; the request-based overload
 * only extracts the URL and delegates, so both callback forms share one path. Caching is consulted
 * only while IMurConfig.enableCache() is true, and any failure while reading the cache falls back
 * to a normal network load.
 */
package com.tencent.imur.survey.webview;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.imur.survey.utils.FileCache;
import com.tencent.imur.survey.utils.IMurConfig;
import com.tencent.imur.survey.utils.IMurLog;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class IMurWebViewClient extends WebViewClient {
    private static final String TAG = "IMurWebViewClient";
    /**
     * Kept only so FileCache.cacheRequest has a context for its lookups.
     */
    private Context ctx;

    public IMurWebViewClient(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        IMurLog.d(TAG, "loading url:" + url);
        // Returning false lets the WebView load every URL itself; nothing is redirected here.
        return false;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        IMurLog.d(TAG, "onPageFinished：" + url + ", process: " + webView.getProgress());
        IMurLog.i(TAG, "Imur webview hardware accelerated: " + (webView.isHardwareAccelerated() ? "open" : "closed"));
        // Signalled on every finished page, without checking whether a main-frame error was
        // reported for the same load.
        WebViewManager.onLoadFinished();
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        IMurLog.d(TAG, "onPageStarted");
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // This older overload only defers to super, so errors arriving through it never reach
        // onLoadError or WebViewManager.
        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // Caught so that a missing request or error object is logged instead of throwing out of
        // the WebView callback.
        try {
            // Only main-frame failures count; a failed image or script on the page leaves the load
            // state alone.
            if (webResourceRequest.isForMainFrame()) {
                onLoadError(String.valueOf(webResourceError.getErrorCode()));
            }
        } catch (Exception e) {
            IMurLog.e(TAG, e.getMessage());
        }
    }

    private void onLoadError(String error) {
        IMurLog.e(TAG, error);
        try {
            // Wrapped separately so a failure inside the manager is logged with its stack rather
            // than escaping the callback.
            WebViewManager.onLoadError();
        } catch (Exception e) {
            IMurLog.e(TAG, e);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        IMurLog.d(TAG, "intercept: " + url);
        WebResourceResponse result = null;
        try {
            // Returning null with caching off lets the WebView fetch the resource normally.
            if (!IMurConfig.enableCache()) {
                return null;
            }
            result = FileCache.cacheRequest(this.ctx, url);
            return result;
        } catch (Exception e) {
            IMurLog.e(TAG, e.getMessage() + ";shouldInterceptRequest error");
            // Result is still null here, since the assignment only happens after cacheRequest
            // returns, so a cache error means a normal network load.
            return result;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Delegates with the URL string so the request form gets the same cache handling.
        return shouldInterceptRequest(webView, webResourceRequest.getUrl().toString());
    }
}
