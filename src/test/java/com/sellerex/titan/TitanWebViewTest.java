/*
 * Tests TitanWebView on the launched game. init() creates one and digs its WebView out of the
 * activity's content view, and the shadow of that view is then used to drive it. The tests check
 * the JavaScript bridge and the page callbacks forwarded to the Engine shadow. They also check
 * show, move and hide placement scaled by the stage's fixed size, forced portrait in landscape,
 * the file chooser, and recovery after a lost renderer. Each test clears Engine.calls after the
 * launch.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellerex.squad.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import shadows.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class TitanWebViewTest {
    private static final String URL = "https://example.org/shop";
    private GameApp game;
    /**
     * Set by init(); each test works on the instance its own init() created.
     */
    private TitanWebView web;

    @Before
    public void setUp() throws Exception {
        game = Start.launch().get();
        Engine.calls.clear();
    }

    private WebView init(boolean forcePortrait) {
        web = new TitanWebView();
        web.init(false, forcePortrait);
        ViewGroup content = game.findViewById(android.R.id.content);
        // Assumes child 1 of the content view is the web view's container and that the container's
        // first child is the WebView; a change to that layout breaks this lookup.
        return (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void pageBridgeRoundTripAndPageEventsReachTheEngine() {
        WebView view = init(false);
        ShadowWebView shadow = shadowOf(view);
        // A new web view starts invisible, fully transparent and with a transparent background.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(0f, view.getAlpha(), 0f);
        assertEquals(Color.TRANSPARENT, shadow.getBackgroundColor());

        web.registerBridgeFunction("buy");
        // registering adds a stub to window.bridge on the current page right away.
        assertTrue(shadow.getLastEvaluatedJavascript().startsWith("window.bridge = window.bridge || {};window.bridge.buy = function"));
        web.loadURL(URL);
        assertEquals(URL, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(view, URL, null);
        // onPageStarted injects the whole window.bridge object again, with every registered
        // function plus postMessage, so registrations survive navigation.
        assertTrue(shadow.getLastEvaluatedJavascript().contains(
                "window.bridge = {buy: function(params = '') { return bridge.postMessage(\"buy\", params); },postMessage: function(name, body)"));
        // The main looper is idled before the records are read, so page events handed to it reach
        // the Engine.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(URL), Engine.argsOf("onPageStarted"));

        // The page's bridge.buy("sword") arrives as messageHandler.postMessage with its callback id.
        TitanWebView handler = (TitanWebView) shadow.getJavascriptInterface("messageHandler");
        // The third argument is the page's callback id. The reply calls
        // window.__bridgeCallbacks[id] with "name:params" and then deletes that entry, so each
        // callback runs once.
        handler.postMessage("buy", "sword", "0.5_2");
        assertEquals("window.__bridgeCallbacks[\"0.5_2\"](\"buy:sword\");delete window.__bridgeCallbacks[\"0.5_2\"];", shadow.getLastEvaluatedJavascript());
        assertEquals(Collections.singletonList("buy sword"), Engine.argsOf("postMessage"));

        // Unregistering removes the function from the current page and from later injections, as
        // the next onPageStarted shows.
        web.unregisterBridgeFunction("buy");
        assertEquals("delete window.bridge.buy;", shadow.getLastEvaluatedJavascript());
        client.onPageStarted(view, URL, null);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.bridge = {postMessage:"));

        // canGoBack follows the WebView's own history flag, which is set through the shadow here.
        assertFalse(web.canGoBack());
        shadow.setCanGoBack(true);
        client.onPageFinished(view, URL);
        // Returning false lets the WebView load the URL itself, while the URL is still reported to
        // the Engine.
        assertFalse(client.shouldOverrideUrlLoading(view, URL + "/next"));
        // A main-frame error, reported to the Engine with the failing URL.
        client.onReceivedError(view, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(URL + "/missing");
            }
            public boolean isForMainFrame() {
                return true;
            }
            public boolean isRedirect() {
                return false;
            }
            public boolean hasGesture() {
                return false;
            }
            public String getMethod() {
                return "GET";
            }
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }
            public CharSequence getDescription() {
                return "host lookup";
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(web.canGoBack());
        assertEquals(Collections.singletonList(URL), Engine.argsOf("onPageFinished"));
        assertEquals(Collections.singletonList(URL + "/next"), Engine.argsOf("shouldOverrideUrlLoading"));
        assertEquals(Collections.singletonList(URL + "/missing"), Engine.argsOf("onReceivedError"));

        // Each of these calls is passed to the WebView once.
        web.goBack();
        web.reload();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getReloadInvocations());
        // The HTML is sent as base64, so characters such as '%' and '#' arrive intact, as the
        // decoded data shows.
        web.loadHTML("<p>100% #1</p>");
        assertEquals("base64", shadow.getLastLoadData().encoding);
        assertEquals("<p>100% #1</p>", new String(Base64.decode(shadow.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));

        // close zeroes the object pointer, removes the JavaScript interface, clears history, loads
        // about:blank and hides the container.
        web.setObjPtr(42);
        web.close();
        assertEquals(0, web.getObjPtr());
        assertNull(shadow.getJavascriptInterface("messageHandler"));
        assertTrue(shadow.wasClearHistoryCalled());
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertEquals(View.GONE, ((View) view.getParent()).getVisibility());
    }

    @Test
    public void showIsScaledByTheStageThenMovesFadesAndHides() {
        WebView view = init(false);
        android.util.DisplayMetrics real = new android.util.DisplayMetrics();
        game.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        // A buffer half the real display size makes the scale 2: 100,50,800,400 is placed at
        // 200,100 with size 1600x800.
        game.getView().setFixedSize(real.widthPixels / 2, real.heightPixels / 2);

        web.show(100, 50, 800, 400);
        ViewGroup.MarginLayoutParams placed = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(200, 100, 1600, 800), Arrays.asList(placed.leftMargin, placed.topMargin, placed.width, placed.height));
        assertTrue(web.isVisible());
        web.setAlpha(0.8f);
        assertEquals(0.8f, view.getAlpha(), 0f);

        // A duration of 0.25 becomes a 250 ms animation; fillAfter keeps the view at the end
        // position. The final false means the view stays shown.
        web.moveView(0, 0, 100, 0, 1, 1, 0.25f, false);
        Animation animation = view.getAnimation();
        assertEquals(250, animation.getDuration());
        assertTrue(animation.getFillAfter());

        // Hiding also resets the alpha to 0.
        web.hide();
        assertFalse(web.isVisible());
        assertEquals(0f, view.getAlpha(), 0f);
    }

    @Test
    @Config(qualifiers = "land")
    public void forcedPortraitInLandscapeSwapsAxesAndHidesWithoutAnimation() {
        WebView view = init(true);
        View stage = game.findViewById(R.id.stage);

        web.show(100, 50, 800, 400);
        ViewGroup.MarginLayoutParams placed = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // With no fixed size set, the numbers are only swapped: x,y become 50,100 and width,height
        // become 400x800.
        assertEquals(Arrays.asList(50, 100, 400, 800), Arrays.asList(placed.leftMargin, placed.topMargin, placed.width, placed.height));
        // Showing requests sensor portrait and hides the stage view behind the page.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        assertEquals(View.INVISIBLE, stage.getVisibility());

        web.moveView(0, 0, 100, 0, 1, 1, 0.25f, true);
        // With the last argument true, idling ends the move with the view GONE and a single
        // hideNative call.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, Engine.argsOf("hideNative").size());
        // restoreOrientation is static and puts back game.requestedOrientation and the stage's
        // visibility.
        TitanWebView.restoreOrientation();
        assertEquals(game.requestedOrientation, game.getRequestedOrientation());
        assertEquals(View.VISIBLE, stage.getVisibility());
    }

    @Test
    public void fileChooserResultReachesThePageAndALostRendererReloadsTheLastUrl() {
        WebView view = init(false);
        List<Uri[]> chosen = new ArrayList<>();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Returning true means the web view takes the callback and starts a chooser activity for a
        // result.
        assertTrue(chrome.onShowFileChooser(view, chosen::add, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
            public int getMode() {
                return MODE_OPEN;
            }
            public String[] getAcceptTypes() {
                return new String[0];
            }
            public boolean isCaptureEnabled() {
                return false;
            }
            public CharSequence getTitle() {
                return null;
            }
            public String getFilenameHint() {
                return null;
            }
        }));
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // A picked file is parsed by the system WebView, which the host lacks: the page gets a
        // cancelled choice here.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The cancelled result reaches the callback once, as a null array.
        assertEquals(Collections.singletonList(null), chosen);

        web.loadURL(URL);
        // Showing before the renderer loss saves a placement for the recreated view to reuse.
        web.show(80, 120, 160, 200);
        ViewGroup layout = (ViewGroup) view.getParent();
        // Returning true marks the loss as handled. The old WebView is destroyed and a new one is
        // placed first in the same container.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return true;
            }
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        assertTrue(shadowOf(view).wasDestroyCalled());
        WebView recreated = (WebView) layout.getChildAt(0);
        assertNotSame(view, recreated);
        // The new view reloads the last URL and is visible without another show call.
        assertEquals(URL, shadowOf(recreated).getLastLoadedUrl());
        assertEquals(View.VISIBLE, recreated.getVisibility());
        // The saved placement goes to the new web view; its container keeps filling the window.
        ViewGroup.MarginLayoutParams placed = (ViewGroup.MarginLayoutParams) recreated.getLayoutParams();
        // No fixed size is set in this test, so the saved numbers come back unscaled.
        assertEquals(Arrays.asList(80, 120, 160, 200), Arrays.asList(placed.leftMargin, placed.topMargin, placed.width, placed.height));
        ViewGroup.MarginLayoutParams container = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        assertEquals(Arrays.asList(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                Arrays.asList(container.leftMargin, container.topMargin, container.width, container.height));
    }
}
