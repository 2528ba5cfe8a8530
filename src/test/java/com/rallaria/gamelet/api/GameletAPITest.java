/*
 * Tests the static GameletAPI facade as an app would use it: initialize with callbacks, open an
 * environment, create a view and open or close apps in it. The shadows ShadowOpenPlatform and
 * ShadowGameletAPI stand behind the API and record windows, config and licence keys, while the
 * callbacks below note each created and destroyed app in the told list. Every test runs against
 * freshly launched game activity. Since the API and its mode are static, setUp and tearDown reset
 * them, or a test would inherit the previous test's initialized state or standalone mode.
 */
package com.rallaria.gamelet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelronix.embedded.PxView;
import com.sellerex.squad.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shadows.panel.ShadowGameletAPI;
import shadows.panel.ShadowOpenPlatform;

@RunWith(RobolectricTestRunner.class)
public class GameletAPITest {
    /**
     * The created and destroy callbacks append here in call order, so tests can check both which
     * events happened and their sequence.
     */
    private final List<String> told = new ArrayList<>();
    private final GameletInitArgs args = new GameletInitArgs() {
        public int OnSDKMessageDelegate(String msg) {
            return 0;
        }

        public int OnRefreshUserDataDelegate() {
            return 0;
        }

        public int OnViewCreatedDelegate(String appId, String windowInfo) {
            told.add("created " + appId);
            return 0;
        }

        public int OnViewAboutToDestroyDelegate(String appId, String windowInfo) {
            told.add("destroy " + appId);
            return 0;
        }
    };
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // Deinitializing before launching clears whatever a previous test left, so initialize
        // below starts from an uninitialized API.
        GameletAPI.deinitialize();
        game = Start.launch().get();
        GameletAPI.setActivity(game);
    }

    @After
    public void tearDown() {
        GameletAPI.deinitialize();
        // The mode outlives deinitialize, so it is put back to Gamelet here for tests that expect
        // that default.
        GameletAPI.setMode(EGameletMode.Gamelet);
    }

    private static void runFor(int ms) {
        // Advancing the main looper runs posted work; runFor(0) runs only tasks already due, such
        // as those posted by open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int code(EGameletErrorCode code) {
        return code.getValue();
    }

    @Test
    public void ownViewShowsTheApp() {
        assertEquals(0, GameletAPI.initialize(args));
        assertEquals(0, GameletAPI.open(EGameletEnvironment.Test, "{}"));
        runFor(0);
        View view = GameletAPI.createPxView(200, 100);
        ViewGroup content = game.findViewById(android.R.id.content);
        content.addView(view);

        // The view must have come from createPxView after initialize and open; after 20 ms the
        // window exists, is loaded and the created callback has fired once.
        assertEquals(0, GameletAPI.openApp(view, "own", ""));
        runFor(20);
        ShadowOpenPlatform.Window window = ShadowOpenPlatform.windows.values().iterator().next();
        assertEquals("own", window.appId);
        assertTrue(window.loaded);
        assertEquals(Collections.singletonList("created own"), told);

        // Closing an app fires the destroy callback but leaves the view in its parent layout.
        assertEquals(0, GameletAPI.closeApp("own"));
        assertSame(content, view.getParent());
        assertEquals(Arrays.asList("created own", "destroy own"), told);
    }

    @Test
    public void openAppWithAViewTheSdkDidNotMakeReturnsTheSdksError() {
        GameletAPI.initialize(args);
        GameletAPI.open(EGameletEnvironment.Test, "{}");
        runFor(0);
        // A PxView built directly rather than through createPxView makes openApp return
        // AppIdNotFound.
        assertEquals(code(EGameletErrorCode.AppIdNotFound), GameletAPI.openApp(new PxView(game), "own", ""));
        // No window entry exists keyed by that error value, so the failure did not register a
        // window.
        assertFalse(ShadowOpenPlatform.windows.containsKey(code(EGameletErrorCode.AppIdNotFound)));
    }

    @Test
    public void configBeforeAndAfterInitAndItsDecodeError() {
        String own = "{\"general\":{\"serverConfig\":{\"2\":{\"isProductEnv\":false,\"name\":\"Own\"}}}}";
        // The shadow's config is static, so it is cleared here before checking that nothing
        // reaches the platform ahead of initialize.
        ShadowOpenPlatform.config = null;
        // Config set before initialize is held back and handed on only when initialize runs; once
        // initialized, a new config goes straight through.
        assertEquals(0, GameletAPI.setConfig(own));
        assertNull(ShadowOpenPlatform.config);
        assertEquals(0, GameletAPI.initialize(args));
        assertEquals(own, ShadowOpenPlatform.config);
        String other = "{\"general\":{\"serverConfig\":{}}}";
        assertEquals(0, GameletAPI.setConfig(other));
        assertEquals(other, ShadowOpenPlatform.config);

        GameletAPI.deinitialize();
        GameletAPI.setConfig("{\"general\":{}}");
        // A config without a serverConfig section makes initialize fail with
        // ConfigFileDecodeError, and createPxView then returns null.
        assertEquals(code(EGameletErrorCode.ConfigFileDecodeError), GameletAPI.initialize(args));
        assertNull(GameletAPI.createPxView(10, 10));
    }

    @Test
    public void settingsLogLevelOverridesTheSdks() throws Exception {
        // The settings file sits under the app's external files folder; a logLevel of 0 there
        // makes entry traces appear even though the test does not change the SDK's own level.
        File settings = new File(game.getExternalFilesDir(null), "GameletSDK/settings/settings.txt");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "{\"logLevel\":0}".getBytes());
        assertEquals(0, GameletAPI.initialize(args));
        GameletAPI.open(EGameletEnvironment.Product, "{}");
        // Logs are cleared after setup, so the first GameletSDK entry must be the trace from
        // refreshUserData.
        ShadowLog.clear();
        GameletAPI.refreshUserData("u");
        assertEquals("[Entry Trace] call refreshUserData", ShadowLog.getLogsForTag("GameletSDK").get(0).msg);
    }

    @Test
    public void modeFontListAndStandaloneBehindTheLicenceCheck() {
        ShadowGameletAPI.authKeys.clear();
        // The standalone call fails with InternalError, but the key still reached the licence
        // check, as the recorded key list shows.
        assertEquals(code(EGameletErrorCode.InternalError), GameletAPI.initializeStandalone("key"));
        assertEquals(Collections.singletonList("key"), ShadowGameletAPI.authKeys);
        View page = new PxView(game);
        assertNull(GameletAPI.createStandalonePxView(10, 10, null));
        // Before initialize, page calls return NotInitialized.
        assertEquals(code(EGameletErrorCode.NotInitialized), GameletAPI.openUrl(page, "asset://x"));
        assertEquals(code(EGameletErrorCode.NotInitialized), GameletAPI.sendMessageToView(page, "m"));

        assertEquals(0, GameletAPI.initialize(args));
        assertEquals(EGameletMode.Gamelet, GameletAPI.getMode());
        // Once initialized in Gamelet mode, openUrl returns InvalidMode; after switching to
        // standalone without a licence, page calls return NotAuthorized and no standalone view is
        // created.
        assertEquals(code(EGameletErrorCode.InvalidMode), GameletAPI.openUrl(page, "asset://x"));
        assertEquals(0, GameletAPI.setMode(EGameletMode.Standalone));
        assertEquals(code(EGameletErrorCode.NotAuthorized), GameletAPI.openUrl(page, "asset://x"));
        assertEquals(code(EGameletErrorCode.NotAuthorized), GameletAPI.sendMessageToView(page, "m"));
        assertNull(GameletAPI.createStandalonePxView(10, 10, null));

        // An added font shows up in the name list until deinitialize clears it.
        assertEquals(0, GameletAPI.addFont("fzlthjt", "font/fzlthjt.ttf"));
        assertEquals(Collections.singletonList("fzlthjt"), GameletAPI.getFontNameList());
        GameletAPI.deinitialize();
        assertTrue(GameletAPI.getFontNameList().isEmpty());
    }
}
