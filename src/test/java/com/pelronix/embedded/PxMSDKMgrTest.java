/*
 * Robolectric tests of PxMSDKMgr opening applet pages on top of the embedded manager. The callback
 * records every event and adds the created view to the window. The applet's config.json in the
 * cache decides between PxViewHD and a plain PxView. Shutdown or a failed load stops the embedded
 * manager, and opening a page off the main thread throws.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sellerex.squad.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PxMSDKMgrTest {
    private static final String PAGE = "asset://openplatform/gameletcore.bin";
    private Activity game;
    private final List<String> heard = new ArrayList<>();
    private final List<PxView> views = new ArrayList<>();
    /** Adds the page's view to the window, as an applet host does, and notes every event. */
    private final PxMSDKMgr.PxCallBack callback = new PxMSDKMgr.PxCallBack() {
        public void onClose() { heard.add("close"); }
        public void onLoadComplete(String s, boolean success) { heard.add("load " + s + " " + success); }
        public void onMessage(String message) { heard.add("message " + message); }
        // The cast assumes the decor view is a FrameLayout, as it is for these activities.
        public void onAddSubView(View view) {
            views.add((PxView) view);
            ((FrameLayout) game.getWindow().getDecorView()).addView(view);
        }
    };

    /**
     * PxShutdown runs first, then the embedded manager is stopped if it is still running, before
     * and after each test.
     */
    @Before
    @After
    public void setUp() throws Exception {
        PxMSDKMgr.PxShutdown();
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }
    }

    /**
     * 40 ms of idling lets the posted load and message callbacks run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    private PxUrlInfo applet(String name) {
        PxUrlInfo info = new PxUrlInfo();
        info.appletName = name;
        return info;
    }

    @Test
    public void anHDAppletPageLoadsTalksAndShutsDown() throws Exception {
        game = Start.launch().get();
        assertEquals(PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedNative, PxMSDKMgr.PxStartUp(game));
        // An isHD true value in the applet's config.json under the cache path makes PxOpenPage
        // create a PxViewHD, and PxGetConfigByKey returns the value as the string "true".
        File config = new File(PxEmbeddedMgr.GetCachePath(), "PxApplication/hdApp/config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{\"isHD\":true}".getBytes());

        assertTrue(PxMSDKMgr.PxOpenPage(game, applet("hdApp"), new Rect(0, 0, 200, 100), callback));
        assertTrue(views.get(0) instanceof PxViewHD);
        assertEquals("true", PxMSDKMgr.PxGetConfigByKey("hdApp", "isHD"));
        // After idling, the asset page reports a successful load and the sent message comes back
        // through onMessage, in that order.
        views.get(0).PageLoadUrl(PAGE);
        views.get(0).PageSendMsg("hello");
        idle();
        assertEquals(List.of("load " + PAGE + " true", "message hello"), heard);

        // PxShutdown fires onClose as the third event and stops the embedded manager, and later
        // PxOpenPage calls return false.
        PxMSDKMgr.PxShutdown();
        assertEquals("close", heard.get(2));
        assertFalse(PxEmbeddedMgr.IsStartUp());
        assertFalse(PxMSDKMgr.PxOpenPage(game, applet("hdApp"), new Rect(0, 0, 200, 100), callback));
    }

    @Test
    public void aPlainAppletGetsAPxViewAndALoadErrorShutsDown() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PxMSDKMgr.PxStartUp(game);
        assertTrue(PxMSDKMgr.PxOpenPage(game, applet("plain"), new Rect(0, 0, 200, 100), callback));
        // Checks the exact class, since PxViewHD is also a PxView; without an isHD config the
        // plain class is used.
        assertSame(PxView.class, views.get(0).getClass());

        // A web URL fails to load here, so the callback gets false and the embedded manager shuts
        // down.
        views.get(0).PageLoadUrl("https://example.com/applet");
        idle();
        assertEquals(List.of("load https://example.com/applet false"), heard);
        assertFalse(PxEmbeddedMgr.IsStartUp());
    }

    @Test
    public void openingOffTheMainThreadThrows() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PxMSDKMgr.PxStartUp(game);
        // The array carries the exception out of the thread, and join waits so the check sees it;
        // no view may have been added.
        Exception[] thrown = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                PxMSDKMgr.PxOpenPage(game, applet("plain"), new Rect(0, 0, 10, 10), callback);
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        thread.start();
        thread.join();
        assertTrue(thrown[0].getMessage().startsWith("PxOpenPage only call in MainThread"));
        assertTrue(views.isEmpty());
    }
}
