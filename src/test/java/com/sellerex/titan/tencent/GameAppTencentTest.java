/*
 * Robolectric tests of the Tencent game activity's start-up, its survival across rotation and its
 * lifecycle forwarding. Effects are checked through the GCloud lifecycle shadow's call log,
 * ShadowLog entries and the power manager shadow. The @Before empties the shared call log so
 * counts belong to one test, and logs() counts log entries under a tag whose message matches
 * exactly.
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.startup.AppInitializer;

import com.sellerex.squad.Start;
import com.sellerex.titan.GL2JNISurfaceView;
import com.sellerex.titan.GameApp;
import com.sellerex.titan.NetworkInfo;
import com.sellerex.titan.R;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameAppTencentTest {

    @Before
    public void clearLifecycleCalls() {
        GCloudAppLifecycle.Instance.calls.clear();
    }

    private static long logs(String tag, String msg) {
        // Exact equality, so longer messages that merely start with msg are not counted.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(msg)).count();
    }

    @Test
    public void startCreatesStageManagersAndGCloudOnce() throws Exception {
        GameAppTencent game = Start.launch().get();

        // Launching registers the activity as the GameApp singleton.
        assertSame(game, GameApp.getInstance());
        View stage = game.findViewById(R.id.stage);
        assertTrue(stage instanceof GL2JNISurfaceView);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The GL surface is the first child of the content view and is what getView returns.
        assertSame(stage, content.getChildAt(0));
        assertSame(stage, game.getView());
        assertTrue(game.getPurchaseManager() instanceof PurchaseManagerMidas);

        GCloudAppLifecycle gcloud = GCloudAppLifecycle.Instance;
        assertEquals(2, gcloud.observerNames.size());
        // onCreate must reach GCloud exactly once and the activity's finish log appear exactly
        // once, so creation is not repeated.
        assertEquals(1, Collections.frequency(gcloud.calls, "onCreate"));
        long finished = ShadowLog.getLogsForTag("GameApp").stream()
                .filter(log -> log.msg.equals("GameApp.finishOnCreate")).count();
        assertEquals(1, finished);

        // The thermal monitor listens while the game is in the foreground; the manifest's startup
        // provider ran the network initializer (once a process: AppInitializer keeps it).
        PowerManager power = (PowerManager) game.getSystemService(Context.POWER_SERVICE);
        // Exactly one thermal listener is registered while the game runs in the foreground.
        assertEquals(1, shadowOf(power).getThermalStatusListeners().size());
        // isEagerlyInitialized is true only for initializers run at process start by the startup
        // provider, not ones created lazily.
        assertTrue(AppInitializer.getInstance(game).isEagerlyInitialized(NetworkInfo.NetworkInfoInitializer.class));
    }

    @Test
    public void rotationKeepsTheRunningGame() throws Exception {
        ActivityController<GameAppTencent> controller = Start.launch();
        GameAppTencent game = controller.get();
        View stage = game.getView();

        // The landscape qualifier plus configurationChange would recreate an activity that does
        // not handle the change itself. The same instance, the same view and no lifecycle calls
        // beyond the first three show the game kept running.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        assertSame(game, controller.get());
        assertSame(stage, game.getView());
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume"), GCloudAppLifecycle.Instance.calls);
    }

    @Test
    public void lifecycleIsForwardedToTheManagers() throws Exception {
        ActivityController<GameAppTencent> controller = Start.launch();
        GameAppTencent game = controller.get();
        assertFalse(game.isStopped());

        // isStopped follows the stop and restart callbacks.
        controller.pause().stop();
        assertTrue(game.isStopped());
        controller.restart().resume();
        assertFalse(game.isStopped());
        controller.pause().stop().destroy();

        // onRestart comes between the second stop and its onStart, and the whole sequence ends
        // with onDestroy.
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart", "onStart",
                "onResume", "onPause", "onStop", "onDestroy"), GCloudAppLifecycle.Instance.calls);
        // Two pause/stop cycles give two of each manager message and one destroy. The purchase
        // manager resumes twice, at launch and after the restart.
        assertEquals(2, logs("tdmmanager", "TDMManager onPause"));
        assertEquals(2, logs("tdmmanager", "TDMManager onStop"));
        assertEquals(1, logs("tdmmanager", "TDMManager onDestroy"));
        assertEquals(2, logs("PurchaseManagerMidas", "PurchaseManagerMidas.onResume"));
    }
}
