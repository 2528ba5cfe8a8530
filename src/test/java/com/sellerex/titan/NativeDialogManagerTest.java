/*
 * Tests checkShelledApk against a one-entry zip installed as the running app's APK. With one
 * native library name inside, the check returns false and shows a warning dialog that closes when
 * OK is pressed. With the other name it returns true and no dialog appears.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.sellerex.squad.Start;
import com.sellerex.titan.tencent.MSDKManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogManagerTest {
    /**
     * TemporaryFolder deletes the written APK once each test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GameApp game;

    @Before
    public void setUp() throws Exception {
        game = Start.launch().get();
    }

    /** Makes the running app's APK one that holds the given entry. */
    private void installApkWith(String entry) throws Exception {
        // newFile throws if the name already exists, so installApkWith can run only once per test.
        File apk = folder.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry has no content; the checks here depend only on its name inside the
            // archive.
            zip.putNextEntry(new ZipEntry(entry));
            zip.closeEntry();
        }
        // Pointing sourceDir at the zip makes any code that reads the app's APK from there read
        // this file instead.
        game.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void unshelledApkShowsTheWarningUntilOkIsPressed() throws Exception {
        installApkWith("lib/arm64-v8a/libtitan.so");
        assertFalse(MSDKManager.checkShelledApk());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Warning!!!", shadowOf(dialog).getTitle().toString());
        assertEquals("Apk is not shelled!", shadowOf(dialog).getMessage().toString());
        // Only the positive button is meant to be used; the negative button exists but is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click queues the dismissal on the main looper, so the looper must be idled before
        // isShowing turns false.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shelledApkShowsNoDialog() throws Exception {
        installApkWith("lib/arm64-v8a/libtprt.so");
        assertTrue(MSDKManager.checkShelledApk());
        // Here no alert dialog was created at all, not just one that was later hidden.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
