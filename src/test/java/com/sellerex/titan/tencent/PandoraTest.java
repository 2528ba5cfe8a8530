/*
 * Tests of Pandora, which connects the game to the GameletAPI and embedded-panel SDK shadows. It
 * covers init, opening a session, opening an app panel, messaging both ways, visibility, closing
 * and deinit, plus the error codes of the API and of the entry callback. setUp deinitializes
 * GameletAPI before the launch, sets the activity before initPandora, and tearDown deinitializes
 * again. runFor advances the main looper clock so delayed posts run, and panel() finds the first
 * PxView attached to the window's decor view.
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.pelronix.embedded.PxEmbeddedMgr;
import com.pelronix.embedded.PxView;
import com.rallaria.gamelet.api.EGameletEnvironment;
import com.rallaria.gamelet.api.EGameletErrorCode;
import com.rallaria.gamelet.api.GameletAPI;
import com.rallaria.gamelet.api.ViewInfo;
import com.sellerex.squad.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import shadows.engine.Engine;
import shadows.panel.ShadowOpenPlatform;
import shadows.renderer.ShadowPxEbdNative;

@RunWith(RobolectricTestRunner.class)
public class PandoraTest {
    private GameAppTencent game;

    @Before
    public void setUp() throws Exception {
        // SDK state is static, so any leftover initialization is removed before the game starts.
        GameletAPI.deinitialize();
        game = Start.launch().get();
        Engine.calls.clear();
        Pandora.setActivity(game);
        Pandora.initPandora();
    }

    @After
    public void tearDown() {
        Pandora.deinitialize();
    }

    private static void runFor(int ms) {
        // idleFor runs every task due within the given time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private PxView panel() {
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof PxView) {
                return (PxView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static int code(EGameletErrorCode code) {
        return code.getValue();
    }

    @Test
    public void panelOpensTalksHidesAndCloses() {
        // Init creates the SDK's log file under the external files directory.
        assertTrue(new File(game.getExternalFilesDir(null), "GameletSDK/logs/GameletSDK.log").isFile());
        assertTrue(PxEmbeddedMgr.IsStartUp());
        assertTrue(ShadowOpenPlatform.config.contains("serverConfig"));
        // The three fonts are registered and "fzlthjt" becomes the renderer's default.
        assertEquals(Arrays.asList("Clash_CN", "SquadLatin-ExtraBold", "fzlthjt"), GameletAPI.getFontNameList());
        assertEquals("fzlthjt", ShadowPxEbdNative.defaultFont);

        Pandora.open("{\"sArea\":\"201\"}");
        // Opening completes on a later looper pass. In these tests sArea 201 gives the Product
        // environment, while 300 below gives Test.
        runFor(0);
        assertEquals(EGameletEnvironment.Product.getValue(), ShadowOpenPlatform.env);

        Pandora.openApp("act", "{}");
        PxView panel = panel();
        DisplayMetrics screen = new DisplayMetrics();
        game.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        // The panel is sized to the display's real metrics, covering the full screen.
        assertEquals(screen.widthPixels, panel.getLayoutParams().width);
        assertEquals(screen.heightPixels, panel.getLayoutParams().height);
        assertEquals(1, Engine.argsOf("nOnViewCreatedDelegate").size());
        // The view-created delegate gets the app id followed by a JSON description.
        assertTrue(Engine.argsOf("nOnViewCreatedDelegate").get(0).startsWith("act {"));
        // About 20 ms later the window has loaded. By about a second after that, it has received
        // exactly one message, the font list.
        runFor(20);
        ShadowOpenPlatform.Window window = ShadowOpenPlatform.windows.values().iterator().next();
        assertTrue(window.loaded);
        runFor(1020);
        assertEquals(Collections.singletonList("{\"type\":\"fontList\",\"fontList\":[\"Clash_CN\",\"SquadLatin-ExtraBold\",\"fzlthjt\"]}"),
                window.messages);

        Engine.calls.clear();
        Pandora.sendMessageToApp("act", "hello");
        runFor(20);
        // Messages to the app reach the engine only after a short posted delay.
        assertEquals(Collections.singletonList("hello"), Engine.argsOf("nOnSDKMessageDelegate"));

        Pandora.setAppVisibility("act", false);
        // Visibility changes the panel at once, while the engine is told later with content "0" or
        // "1".
        assertEquals(View.INVISIBLE, panel.getVisibility());
        Pandora.setAppVisibility("act", true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        runFor(20);
        assertEquals(Arrays.asList("hello", "{\"type\":\"onSetVisibility\",\"content\":\"0\"}",
                "{\"type\":\"onSetVisibility\",\"content\":\"1\"}"), Engine.argsOf("nOnSDKMessageDelegate"));

        Pandora.refreshUserData("{\"sArea\":\"202\"}");
        assertEquals("{\"sArea\":\"202\"}", ShadowOpenPlatform.userData);

        Pandora.closeApp("act");
        // closeApp detaches the panel and tells the engine which app and window are going away.
        assertNull(panel.getParent());
        assertEquals(Collections.singletonList("act " + window.winInfo), Engine.argsOf("nOnViewAboutToDestroyDelegate"));

        Pandora.openApp("act", "{\"appPage\":\"shop\"}");
        panel = panel();
        // Takes the last key in the map's iteration order as the id of the view just opened.
        int id = ShadowPxEbdNative.views.keySet().stream().reduce((a, b) -> b).get();
        // close() closes every view, empties the shadow's VMs and ends the session, so after a
        // reopen "act" is unknown.
        Pandora.close();
        assertNull(panel.getParent());
        assertTrue(ShadowPxEbdNative.argsOf("ViewClose").contains(String.valueOf(id)));
        assertTrue(ShadowPxEbdNative.vms.isEmpty());
        assertFalse(ShadowOpenPlatform.opened);
        Pandora.open("{\"sArea\":\"201\"}");
        runFor(0);
        assertEquals(code(EGameletErrorCode.AppIdNotFound), GameletAPI.setAppVisibility("act", true));

        Pandora.deinitialize();
        // Deinit stops both the embedded manager and the native renderer.
        assertFalse(PxEmbeddedMgr.IsStartUp());
        assertFalse(ShadowPxEbdNative.started);
    }

    @Test
    public void errorCodesOfTheSdkAndOfTheEntry() throws Exception {
        Pandora.deinitialize();
        // Without init, open fails with NotInitialized.
        assertEquals(code(EGameletErrorCode.NotInitialized), GameletAPI.open(EGameletEnvironment.Test, "{}"));

        Pandora.setActivity(game);
        Pandora.initPandora();
        Pandora.open("{\"sArea\":\"300\"}");
        assertEquals(EGameletEnvironment.Test.getValue(), ShadowOpenPlatform.env);
        ViewInfo screen = new ViewInfo(0, 0, 100, 100);
        // Apps cannot open before the session opens; runFor(0) completes it.
        assertEquals(code(EGameletErrorCode.NotOpened), GameletAPI.openApp("a", "", screen));
        runFor(0);
        // A null message and a non-JSON parameter string are rejected, while an empty string is
        // accepted.
        assertEquals(code(EGameletErrorCode.InvalidArgs), GameletAPI.sendMessageToApp("a", null));
        assertEquals(code(EGameletErrorCode.InvalidArgs), GameletAPI.openApp("a", "not json", screen));
        assertEquals(0, GameletAPI.openApp("a", "", screen));
        // A second open of a loaded, visible app is refused, but once it is hidden, opening it
        // again succeeds and shows the panel.
        assertEquals(code(EGameletErrorCode.AppAlreadyLoaded), GameletAPI.openApp("a", "{}", screen));
        assertEquals(0, GameletAPI.setAppVisibility("a", false));
        assertEquals(0, GameletAPI.openApp("a", "", screen));
        assertEquals(View.VISIBLE, panel().getVisibility());

        int[] offMain = new int[1];
        // The one-element array carries the result out of the lambda, and join makes it visible
        // here. closeApp off the main thread fails with NotInMainThread.
        Thread thread = new Thread(() -> offMain[0] = GameletAPI.closeApp("a"));
        thread.start();
        thread.join();
        assertEquals(code(EGameletErrorCode.NotInMainThread), offMain[0]);

        // The entry callback returns -2 for cmd 2 with isOk false, -3 for cmd 9, and -1 for text
        // that is not JSON.
        assertEquals(-2, ShadowOpenPlatform.toEntry("{\"cmd\":2,\"args\":{\"isOk\":false}}"));
        assertEquals(-3, ShadowOpenPlatform.toEntry("{\"cmd\":9}"));
        assertEquals(-1, ShadowOpenPlatform.toEntry("not json"));
    }
}
