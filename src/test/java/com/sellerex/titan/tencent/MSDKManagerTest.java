/*
 * Tests of MSDKManager as used through the game activity. It checks that a logout is told to the
 * engine on a later main-looper pass. It checks that the sdcard permission request is made only
 * when a permission is missing. It also checks that activity results, new intents and permission
 * results reach the MSDKPlatform shadow, read back from that tag's log messages.
 */
package com.sellerex.titan.tencent;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sellerex.squad.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import shadows.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class MSDKManagerTest {

    @Test
    public void logoutTellsEngineOnViewThreadWaitingEndedThenReason() throws Exception {
        GameAppTencent game = Start.launch().get();
        // Drains work queued during start-up so it is not mistaken for logout calls after the log
        // is cleared.
        shadowOf(getMainLooper()).idle();
        Engine.calls.clear();

        game.letUserLogout(3);
        // The logout is posted, not run inline, so nothing reaches the engine until the looper
        // runs.
        assertTrue(Engine.calls.isEmpty());
        shadowOf(getMainLooper()).idle();

        List<String> told = Engine.calls.stream().filter(c -> c.startsWith("setTencent")).collect(Collectors.toList());
        // The waiting state is cleared before the logout reason, 3 here, is sent.
        assertEquals(Arrays.asList("setTencentWaiting false", "setTencentLoggedOut 3"), told);
    }

    @Test
    public void sdcardPermissionIsRequestedWithCode100UnlessBothAreHeld() throws Exception {
        GameAppTencent game = Start.launch().get();
        ShadowActivity activity = shadowOf((Activity) game);
        shadowOf(game.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // With both permissions held, the call returns true and requests nothing.
        assertTrue(MSDKManager.getInstance().requestSdcardPermission());
        assertNull(activity.getLastRequestedPermission());

        // Losing only WRITE is enough: the call returns false and requests both permissions
        // together with code 100.
        shadowOf(game.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        assertFalse(MSDKManager.getInstance().requestSdcardPermission());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void activityResultsNewIntentsAndPermissionResultsReachMsdkPlatform() throws Exception {
        ActivityController<GameAppTencent> controller = Start.launch();
        GameAppTencent game = controller.get();

        // RESULT_OK is -1, which is why the logged result code reads -1.
        game.onActivityResult(7, Activity.RESULT_OK, new Intent("result"));
        controller.newIntent(new Intent("intent"));
        game.onRequestPermissionsResult(100, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        List<String> told = ShadowLog.getLogsForTag("MSDKPlatform").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("on")).collect(Collectors.toList());
        // Intents are logged through their toString form and permission arrays as bracketed lists;
        // 0 is PERMISSION_GRANTED.
        assertEquals(Arrays.asList("onActivityResult 7 -1 Intent { act=result }", "onNewIntent Intent { act=intent }",
                "onRequestPermissionsResult 100 [" + READ_EXTERNAL_STORAGE + "] [0]"), told);
    }
}
