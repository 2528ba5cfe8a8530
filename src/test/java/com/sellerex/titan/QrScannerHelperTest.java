/*
 * Tests QrScannerHelper.startQrScan on the launched game. With camera permission granted, it
 * starts the barcode capture activity for a result, and the scanned text then reaches the engine
 * as nativeOnQrCodeScanned. Without the permission, it requests it, and shows a toast only when no
 * rationale is to be shown.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.sellerex.squad.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import shadows.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class QrScannerHelperTest {
    private GameApp game;

    @Before
    public void setUp() throws Exception {
        game = Start.launch().get();
        // Clearing after the launch makes the argsOf counts cover only this test's scans.
        Engine.calls.clear();
    }

    @Test
    public void scanWithCameraStartsCaptureAndItsTextReachesTheEngine() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new QrScannerHelper(game).startQrScan();

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result below is delivered with this request code, so the game activity can tell it
        // belongs to the scan.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);

        // receiveResult sends the result to the game activity for the request started with this
        // intent; the text travels under Intents.Scan.RESULT.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "https://example.org/qr"));
        assertEquals(Collections.singletonList("https://example.org/qr"), Engine.argsOf("nativeOnQrCodeScanned"));

        // A cancelled scan carries no text and reaches no engine.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The count stays at 1: the cancelled result added nothing.
        assertEquals(1, Engine.argsOf("nativeOnQrCodeScanned").size());
    }

    @Test
    public void scanWithoutCameraRequestsItAndToastsOnlyWithoutRationale() {
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The shadow package manager is told that a rationale should be shown for the camera.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        new QrScannerHelper(game).startQrScan();

        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // With a rationale due, the permission is requested but no toast is shown.
        assertNull(ShadowToast.getLatestToast());

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        new QrScannerHelper(game).startQrScan();
        // With no rationale due, a second call shows a toast containing the text checked here.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("相机"));
    }
}
