/*
 * Tests the static ApplicationUtilBase helpers against the launched game activity under
 * Robolectric. Shadows of the package manager, activity manager and Build stand in for the device,
 * and ShadowGameApp sets the rotations the engine reports. Each test prepares that device state
 * and then asserts on the helper's return value, on the intent the app started, or on the
 * activity's settings.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.sellerex.squad.BuildConfig;
import com.sellerex.squad.Start;
import com.sellerex.titan.tencent.GameAppTencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

import shadows.engine.ShadowGameApp;

@RunWith(RobolectricTestRunner.class)
public class ApplicationUtilBaseTest {
    private GameAppTencent game;

    @Before
    public void start() throws Exception {
        game = Start.launch().get();
        // Each test starts with the rotation value 15, and with it setRequestedOrientation leaves
        // the activity's orientation unchanged.
        ShadowGameApp.allowedScreenRotations = 15;
    }

    private Intent started() {
        // Each call takes the next started intent off the shadow's queue, so the checks must
        // follow the order of the openURL calls.
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void openURLStartsTheViewerForEachKindOfLink() {
        // Only a browser and the system's chooser are installed: mailto goes through the chooser.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")), browser);
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), browser);
        // With activity checks on, starting an intent that nothing resolves fails, so only the
        // https link and the chooser registered above can start.
        shadowOf(game.getApplication()).checkActivities(true);

        ApplicationUtilBase.openURL("https://example.com/a");
        assertEquals(Uri.parse("https://example.com/a"), started().getData());
        ApplicationUtilBase.openURL("mailto:someone@example.com");
        // A mailto link starts the chooser, which wraps an ACTION_SENDTO intent carrying the same
        // URI.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals(Uri.parse("mailto:someone@example.com"), send.getData());

        // With checks off, links without a registered handler can still start.
        shadowOf(game.getApplication()).checkActivities(false);
        ApplicationUtilBase.openURL("settings://android.settings.SETTINGS");
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        ApplicationUtilBase.openURL("fb://page/1");
        assertEquals(Uri.parse("fb://page/1"), started().getData());
        ApplicationUtilBase.openURL("example.com/b");
        Intent bare = started();
        assertEquals(Intent.ACTION_VIEW, bare.getAction());
        assertEquals(Uri.parse("http://example.com/b"), bare.getData());

        assertTrue(ApplicationUtilBase.canOpenURL("https://example.com/a"));
        // canOpenURL answers true only for the exact URL with a resolving activity; another path
        // on the same host gives false.
        assertFalse(ApplicationUtilBase.canOpenURL("https://example.com/other"));
    }

    @Test
    public void canOpenFacebookLinksOnlyWithARecentFacebookApp() {
        assertFalse(ApplicationUtilBase.canOpenURL("fb://page/1"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Facebook links are refused without the package and with version code 3002849, and
        // accepted once the version code reaches 3002850.
        facebook.versionCode = 3002849;
        shadowOf(game.getPackageManager()).installPackage(facebook);
        assertFalse(ApplicationUtilBase.canOpenURL("fb://page/1"));
        facebook.versionCode = 3002850;
        shadowOf(game.getPackageManager()).installPackage(facebook);
        assertTrue(ApplicationUtilBase.canOpenURL("fb://page/1"));
    }

    @Test
    public void clipboardAndKeyValueStore() {
        // An empty clipboard pastes as an empty string, and copy then paste keeps non-ASCII text.
        assertEquals("", ApplicationUtilBase.pasteString());
        ApplicationUtilBase.copyString("héllo");
        assertEquals("héllo", ApplicationUtilBase.pasteString());

        assertEquals("", ApplicationUtilBase.getKeyValue("k"));
        ApplicationUtilBase.storeKeyValue("k", "v");
        assertEquals("v", ApplicationUtilBase.getKeyValue("k"));
        // Storing null removes the value, so reading it back gives an empty string, as it does
        // after removeKeyValue.
        ApplicationUtilBase.storeKeyValue("k", null);
        assertEquals("", ApplicationUtilBase.getKeyValue("k"));
        ApplicationUtilBase.storeKeyValue("k", "v");
        ApplicationUtilBase.removeKeyValue("k");
        assertEquals("", ApplicationUtilBase.getKeyValue("k"));
        // A null key stores nothing, so no "v" value appears in the preferences file.
        ApplicationUtilBase.storeKeyValue(null, "v");
        assertFalse(game.getSharedPreferences(ApplicationUtilBase.PREFERENCES_NEW, Context.MODE_PRIVATE)
                .getAll().containsValue("v"));
    }

    @Test
    public void languageAndCountryFromTheLocale() {
        // The default locale is JVM-wide, so it is restored in finally for other tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fr", "ca"));
            // The lowercase country "ca" comes back as "CA" in both the language tag and the
            // country.
            assertEquals("fr-CA", ApplicationUtilBase.getPreferredLanguage());
            assertEquals("CA", ApplicationUtilBase.getLocaleCountry());
            Locale.setDefault(new Locale("es", "419"));
            assertEquals("es-419", ApplicationUtilBase.getPreferredLanguage());
            // A numeric region such as 419 stays in the language tag but yields an empty country.
            assertEquals("", ApplicationUtilBase.getLocaleCountry());
            Locale.setDefault(new Locale("de"));
            assertEquals("de", ApplicationUtilBase.getPreferredLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void platformDetails() throws Exception {
        ShadowBuild.setModel("Model X");
        ShadowBuild.setVersionRelease("15");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 5 << 30 is 5 times 1073741824, or 5368709120 bytes of available memory.
        memory.availMem = 5L << 30;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // The numbered details return what the assertions pair them with: 266 the model, 270 the
        // release, 256 the board, 273 the density, 275 available memory, and any unknown number an
        // empty string.
        assertEquals("Model X", ApplicationUtilBase.getPlatformDetail(266));
        assertEquals("15", ApplicationUtilBase.getPlatformDetail(270));
        assertEquals(Build.BOARD, ApplicationUtilBase.getPlatformDetail(256));
        float density = game.getResources().getDisplayMetrics().density;
        assertEquals(String.valueOf(density), ApplicationUtilBase.getPlatformDetail(273));
        assertEquals(String.valueOf(5L << 30), ApplicationUtilBase.getPlatformDetail(275));
        assertEquals("", ApplicationUtilBase.getPlatformDetail(999));

        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line of /proc/meminfo gives total memory in kB, and shifting right by 10
            // gives whole megabytes: 16384256 kB gives 16000.
            int megabytes = Integer.parseInt(meminfo.readLine().split("\\s+")[1]) >> 10;
            assertEquals(megabytes, ApplicationUtilBase.getTotalMemory());
            // Detail 274 is the whole megabyte count times 1048576, so it is rounded down to a
            // megabyte and not read as raw bytes.
            assertEquals(String.valueOf(megabytes * 1048576L), ApplicationUtilBase.getPlatformDetail(274));
        }
    }

    @Test
    public void orientationFromTheEngineAndScreenOn() {
        int initial = game.getRequestedOrientation();
        ApplicationUtilBase.setRequestedOrientation();
        assertEquals(initial, game.getRequestedOrientation());
        // The value 1 | 2, that is 3, gives sensor portrait, and 8 gives sensor landscape.
        ShadowGameApp.allowedScreenRotations = 1 | 2;
        ApplicationUtilBase.setRequestedOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        ShadowGameApp.allowedScreenRotations = 8;
        ApplicationUtilBase.setRequestedOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        // The flag is set on the game's own view, so it is checked there and not on the window.
        ApplicationUtilBase.setKeepScreenOn(true);
        assertTrue(game.getView().getKeepScreenOn());
        ApplicationUtilBase.setKeepScreenOn(false);
        assertFalse(game.getView().getKeepScreenOn());
    }

    @Test
    public void versionsAndIds() {
        // The manifest carries no version; the installed package gets the build's, as a build would.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName =
                BuildConfig.VERSION_NAME;
        // The Android id is written into secure settings so the helper's answer can be checked
        // against a known value.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals(BuildConfig.VERSION_NAME, ApplicationUtilBase.getAppVersion());
        // The bundle id is the app's package name.
        assertEquals("com.sellerex.squad", ApplicationUtilBase.getBundleID());
        assertEquals("a1b2c3", ApplicationUtilBase.getAndroidID());
        assertEquals(BuildConfig.SERVER_ENVIRONMENT, ApplicationUtilBase.getServerEnvironment());
    }
}
