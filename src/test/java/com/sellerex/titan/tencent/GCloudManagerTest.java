/*
 * Tests GCloudManager's bridge to the GCloudAppLifecycle shadow. It checks plugin loading and
 * observer registration when the activity is created. It also checks that lifecycle forwarding
 * stays off until initGcloud and that a pre-download environment is detected. The shadow is a
 * single shared instance, so the @Before empties its observer list and call log before each test.
 * forwardAll calls every forwarding method of a manager in a fixed order, which the second test
 * compares against the log.
 */
package com.sellerex.titan.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.sellerex.squad.Start;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GCloudManagerTest {
    /**
     * Shared singleton whose recorded state outlives a test, hence the clearing in clearLifecycle.
     */
    private final GCloudAppLifecycle gcloud = GCloudAppLifecycle.Instance;

    @Before
    public void clearLifecycle() {
        gcloud.observerNames.clear();
        gcloud.calls.clear();
    }

    @Test
    public void initLoadsPluginsRegistersObserversAndHandsThemTheSavedBundleOnce() throws Exception {
        ActivityController<GameAppTencent> first = Start.launch();
        Bundle saved = new Bundle();
        // State saved from the first launch is handed to a fresh activity below to simulate a
        // restart.
        first.saveInstanceState(saved);
        gcloud.calls.clear();

        // The game restarted with its saved state; the plugin loader class is not here, so each
        // plugin falls back to System.loadLibrary after printing the missing class.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // Stderr is captured to count the missing-class traces and restored in finally so a
        // failure cannot leave it redirected.
        System.setErr(new PrintStream(err, true));
        try {
            Robolectric.buildActivity(GameAppTencent.class).setup(saved);
        } finally {
            System.setErr(systemErr);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: four plugins, four traces.
        assertEquals(4, err.toString().split("ClassNotFoundException: com.tencent.gcloud.plugin.PluginUtils", -1).length - 1);

        assertEquals(Arrays.asList("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle",
                "com.tencent.gcloud.GCloudAppLifecycleListener"), gcloud.observerNames);
        // The observers receive the very Bundle the restarted activity was created with.
        assertSame(saved, gcloud.createdBundle);
        // After initGcloud the log holds the create, start and resume events once each.
        GCloudManager.initGcloud();
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume"), gcloud.calls);
    }

    @Test
    public void forwardsAreDroppedBeforeInitAndPassedAfter() throws Exception {
        GCloudManager manager = new GCloudManager(Start.launch().get());
        gcloud.calls.clear();
        forwardAll(manager);
        // Before initGcloud every forwarded event is dropped.
        assertTrue(gcloud.calls.isEmpty());

        GCloudManager.initGcloud();
        gcloud.calls.clear();
        forwardAll(manager);
        // After init each forward arrives once, in the order forwardAll sent it.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onDestroy", "onNewIntent",
                "onActivityResult", "onRequestPermissionsResult"), gcloud.calls);
    }

    private static void forwardAll(GCloudManager manager) {
        manager.onStart();
        manager.onResume();
        manager.onPause();
        manager.onStop();
        manager.onRestart();
        manager.onDestroy();
        manager.onNewIntent(new Intent());
        manager.onActivityResult(1, 0, null);
        manager.onRequestPermissionsResult(100, new String[0], new int[0]);
    }

    @Test
    public void preDownloadEnvOnlyWhenItsFileIsInTheUpdatePath() throws Exception {
        GameAppTencent game = Start.launch().get();
        File updatePath = new File(GCloudManager.getAPKUpdatePath());
        // The update path is the app's external files directory itself.
        assertEquals(game.getExternalFilesDir("").getAbsolutePath(), updatePath.getPath());
        assertFalse(GCloudManager.isPreDownloadEnv());

        // The presence of predownload.txt in the update path is the flag; it is deleted in finally
        // so no other test sees it.
        File flag = new File(updatePath, "predownload.txt");
        assertTrue(flag.createNewFile());
        try {
            assertTrue(GCloudManager.isPreDownloadEnv());
        } finally {
            flag.delete();
        }
    }
}
