/*
 * Static helpers that the game calls for platform services, covering opening URLs, clipboard copy
 * and paste, locale, memory and device details, key-value storage, screen settings and app
 * version. Every helper reaches the platform through the single GameApp instance. Work that must
 * touch views or the clipboard is posted with runOnUiThread, and pasteString then blocks its
 * caller until the posted task finishes. Total memory and the Android ID are cached in static
 * fields after the first successful read. Several account and attestation helpers return fixed
 * empty or null values.
 */
package com.sellerex.titan;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

public class ApplicationUtilBase {
    protected static final String TAG = "ApplicationUtil";

    protected static final String EMPTY_STRING = "";

    public static final String PREFERENCES_OLD = "storage";
    public static final String PREFERENCES_NEW = "storage_new";

    /**
     * Marker meaning the meminfo value has not been read yet; it differs from 0, which is stored
     * after a failed read.
     */
    private static final int TOTAL_MEMORY_NOT_INITIALIZED = 0xF00DF00D;
    private static int totalMemory = TOTAL_MEMORY_NOT_INITIALIZED;
    private static Debug.MemoryInfo memInfo = null;
    /**
     * Not read or written by any method here.
     */
    private static int admAvailableState;

    public static boolean canOpenURL(String str_url) {
        final PackageManager pm = GameApp.getInstance().getPackageManager();

        if(str_url.startsWith("fb://")) {
            try {
                PackageInfo facebookPackageInfo = pm.getPackageInfo("com.facebook.katana", 0);

                if (facebookPackageInfo.versionCode >= 3002850) {
                    return true;
                } else {
                    return false;
                }
            } catch (NameNotFoundException e) {

                return false;
            }
        } else {
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(str_url)),
                    0);

            return (activities.size() > 0);
        }
    }

    public static void openURL(final String str_url) {
        Log.i(TAG, str_url);

        final GameApp gameApp = GameApp.getInstance();

        if (str_url.startsWith("https://") ||
                str_url.startsWith("http://") ||
                str_url.startsWith("hockeyapp://") ||
                str_url.startsWith("line://")) {
            try {
                gameApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str_url)));
            }
            catch (ActivityNotFoundException e) {
                GameApp.debuggerException(e);
            }
        }
        else if (str_url.startsWith("mailto:")) {
            try {
                gameApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str_url)));
            }
            catch (ActivityNotFoundException e1) {
                // When no app handles VIEW for the mailto URI, it retries with SENDTO inside a
                // chooser titled "Send email".
                Uri uri = Uri.parse(str_url);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(uri);
                gameApp.startActivity(Intent.createChooser(intent, "Send email"));
            }
        } else if( str_url.startsWith("settings://")) {
            try {
                String settingsIntent = str_url.substring(str_url.indexOf("settings://") + 11);
                gameApp.startActivity(new Intent(settingsIntent));
            } catch(ActivityNotFoundException exception) {
                GameApp.debuggerException(exception);
            }
        } else if(str_url.startsWith("fb://")) {
            gameApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str_url)));
        } else {
            try {
                // Text with no recognised scheme, such as a bare host name, is opened as an http
                // URL.
                gameApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + str_url)));
            }
            catch (ActivityNotFoundException e) {
                GameApp.debuggerException(e);
            }
        }
    }

    public static void copyString(final String str_to_copy) {
        final GameApp gameApp = GameApp.getInstance();
        // The clipboard write is posted to the UI thread and the method returns at once, so the
        // copy happens after the call.
        gameApp.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) gameApp.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", str_to_copy);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                    GameApp.debuggerException(e);
                }
            }
        });
    }

    /**
     * Reads the clipboard on the UI thread and waits for the result. It returns "" when the
     * clipboard is empty, the clip has no items, or any step fails.
     */
    public static String pasteString() {
        final GameApp gameApp = GameApp.getInstance();

        FutureTask<String> utf8TextFuture = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String result;

                try {
                    ClipboardManager clipboard = (ClipboardManager) gameApp.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard.hasPrimaryClip()) {
                        ClipData clipData = clipboard.getPrimaryClip();
                        if (clipData.getItemCount() > 0) {
                            CharSequence clipText = clipData.getItemAt(0).getText();
                            // A non-text item gives null text, so toString throws; the outer catch
                            // then turns that into "".
                            String utf8Text = clipText.toString();
    
                            // Verify UTF-8 string
                            try {
                                // Only checks that UTF-8 encoding is available; the string itself
                                // is returned unchanged.
                                utf8Text.getBytes("UTF-8");
                                result = utf8Text;
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "UTF-8 encoding not found.");
                                result = EMPTY_STRING;
                            }
                        } else {
                            result = EMPTY_STRING;
                        }
                    } else {
                        result = EMPTY_STRING;
                    }

                } catch (Exception e) {
                    GameApp.debuggerException(e);
                    result = EMPTY_STRING;
                }
                
                return result;
            }
        });
        gameApp.runOnUiThread(utf8TextFuture);

        String result;

        try {
            // Blocks the calling thread until the posted task has run; an interrupt or a task
            // failure yields "".
            result = utf8TextFuture.get();
        } catch (Exception e) {
            result = EMPTY_STRING;
            Log.w(TAG, "Error getting paste string data", e);
        }

        return result;
    }

    private static void openMarketURLImplementation(String strURL) {
        GameApp gameApp = GameApp.getInstance();

        Log.i(TAG, "ApplicationUtil.openMarketURL:");
        Log.i(TAG, strURL);

        try {
            gameApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)));
        } catch (ActivityNotFoundException e) {
            GameApp.debuggerException(e);
        }

    }

    public static void openMarketURL() {
        GameApp.getInstance();
    }

    public static boolean isAmazonDeviceMessagingSupported() {
        return false;
    }

    public static void showKunlunExitScreen() {}

    /**
     * Joins language and country with a hyphen, e.g. "en" and "US" give "en-US"; with no country
     * it returns just "en".
     */
    public static String getPreferredLanguage() {
        Locale aAndroidLocale = Locale.getDefault();
        String languageCode = aAndroidLocale.getLanguage();

        String countrycode = aAndroidLocale.getCountry();

        if (!countrycode.isEmpty()) {
            languageCode = languageCode + "-" + countrycode;
        }

        return languageCode;
    }

    public static String getLocaleCountry() {
        String country = EMPTY_STRING;

        Locale aAndroidLocale = Locale.getDefault();
        country = aAndroidLocale.getCountry();

        // Keeps only two-letter region codes, upper-cased, so "us" gives "US" while a numeric
        // region such as "419" gives "".
        if (Pattern.compile("[A-Z]{2}", Pattern.CASE_INSENSITIVE).matcher(country).matches()) {
            country = country.toUpperCase(Locale.ROOT);
        } else {
            country = EMPTY_STRING;
        }

        return country;
    }

    public static String getBundleID() {
        return GameApp.getInstance().getPackageName();
    }

    /**
     * Reads the first /proc/meminfo line once and caches the total in megabytes. If the read
     * fails, 0 is cached and the file is not read again.
     */
    public static int getTotalMemory() {
        if (totalMemory == TOTAL_MEMORY_NOT_INITIALIZED) {
            try {
                FileReader fileReader = new FileReader("/proc/meminfo");
                BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
                // Field 1 of a line like "MemTotal: 3906250 kB" is the size in kB; shifting right
                // by 10 divides by 1024, giving 3814 MB.
                totalMemory = Integer.parseInt(bufferedReader.readLine().split("\\s+")[1]) >> 10;
                bufferedReader.close();
            } catch (Exception e) {
                totalMemory = 0;
                GameApp.debuggerException(e);
            }
        }
        return totalMemory;
    }

    /**
     * The same MemoryInfo object is refilled on every call. Total PSS is reported in kB, so
     * dividing by 1024 gives whole megabytes.
     */
    public static int getResidentMemoryInMB() {
        if (memInfo == null) {
            memInfo = new Debug.MemoryInfo();
        }

        Debug.getMemoryInfo(memInfo);
        return memInfo.getTotalPss() / 1024;
    }

    public static void setKunlunPlayerInfo(String playerId, int serverId, int level, String nickName, boolean forbidGift, boolean allowExchange, boolean onlineStatus) {
        Log.i(TAG, "ApplicationUtil.setKunlunPlayerInfo()");
    }

    public static String getKeyValue(final String key) {
        return GameApp.getInstance().getKeyValue(key);
    }

    /**
     * Removal is done by storing an empty string under the key, not by deleting the entry.
     */
    public static void removeKeyValue(final String key) {
        storeKeyValue(key, EMPTY_STRING);
    }

    /**
     * A null value is stored as "", while a null key, or no GameApp instance, makes the call do
     * nothing.
     */
    public static void storeKeyValue(String key, String value) {

        if (value == null) {
            value = EMPTY_STRING;
        }

        GameApp gameApp = GameApp.getInstance();
        if (key == null) {
            return;
        }

        if (gameApp != null) {
            gameApp.storeKeyValue(key, value);
            return;
        }
    }

    public static String getKunlunPI() {
        return EMPTY_STRING;
    }

    public static String getKunlunSSO() {
        return EMPTY_STRING;
    }

    public static String getKunlunUID() {
        return EMPTY_STRING;
    }

    public static String getKunlunUname() {
        return EMPTY_STRING;
    }

    public static void changeKunlunAccount() {}

    private static final int ANDROID_BOARD = 256;
    private static final int ANDROID_BOOTLOADER = 257;
    private static final int ANDROID_BRAND = 258;
    private static final int ANDROID_CPU_ABI = 259;
    private static final int ANDROID_CPU_ABI2 = 260;
    private static final int ANDROID_DEVICE = 261;
    private static final int ANDROID_DISPLAY = 262;
    private static final int ANDROID_FINGERPRINT = 263;
    private static final int ANDROID_HARDWARE = 264;
    private static final int ANDROID_MANUFACTURER = 265;
    private static final int ANDROID_MODEL = 266;
    private static final int ANDROID_PRODUCT = 267;
    private static final int ANDROID_TAGS = 268;
    private static final int ANDROID_TYPE = 269;
    private static final int ANDROID_RELEASE = 270;
    private static final int ANDROID_XDPI = 271;
    private static final int ANDROID_YDPI = 272;
    private static final int ANDROID_DENSITY = 273;
    private static final int ANDROID_TOTALMEM = 274; /// in bytes, from /proc/meminfo
    private static final int ANDROID_AVAILMEM = 275; /// in bytes

    /**
     * Maps request codes 256 to 275 to a build property, display metric or memory figure, always
     * as a string. Unknown codes and null build fields both yield "".
     */
    public static String getPlatformDetail(int requestType) {
        String strResult = null;
        GameApp gameApp = GameApp.getInstance();

        switch (requestType) {
            case ANDROID_BOARD:
                strResult = Build.BOARD;
                break;

            case ANDROID_BOOTLOADER:
                strResult = Build.BOOTLOADER;
                break;

            case ANDROID_BRAND:
                strResult = Build.BRAND;
                break;

            case ANDROID_CPU_ABI:
                strResult = Build.CPU_ABI;
                break;

            case ANDROID_CPU_ABI2:
                strResult = Build.CPU_ABI2;
                break;

            case ANDROID_DEVICE:
                strResult = Build.DEVICE;
                break;

            case ANDROID_DISPLAY:
                strResult = Build.DISPLAY;
                break;

            case ANDROID_FINGERPRINT:
                strResult = Build.FINGERPRINT;
                break;

            case ANDROID_HARDWARE:
                strResult = Build.HARDWARE;
                break;

            case ANDROID_MANUFACTURER:
                strResult = Build.MANUFACTURER;
                break;

            case ANDROID_MODEL:
                strResult = Build.MODEL;
                break;

            case ANDROID_PRODUCT:
                strResult = Build.PRODUCT;
                break;

            case ANDROID_TAGS:
                strResult = Build.TAGS;
                break;

            case ANDROID_TYPE:
                strResult = Build.TYPE;
                break;

            case ANDROID_RELEASE:
                strResult = Build.VERSION.RELEASE;
                break;

            case ANDROID_XDPI:
                DisplayMetrics dm1 = new DisplayMetrics();
                gameApp.getWindowManager().getDefaultDisplay().getMetrics(dm1);
                strResult = String.valueOf(dm1.xdpi);
                break;

            case ANDROID_YDPI:
                DisplayMetrics dm2 = new DisplayMetrics();
                gameApp.getWindowManager().getDefaultDisplay().getMetrics(dm2);
                strResult = String.valueOf(dm2.ydpi);
                break;

            case ANDROID_DENSITY:
                DisplayMetrics dm3 = new DisplayMetrics();
                gameApp.getWindowManager().getDefaultDisplay().getMetrics(dm3);
                strResult = String.valueOf(dm3.density);
                break;

            case ANDROID_TOTALMEM:
                // Widened to long before multiplying, since 3814 MB is 3,999,268,864 bytes, beyond
                // the int range; the figure keeps only whole megabytes.
                strResult = String.valueOf((long) getTotalMemory() * 1024 * 1024);
                break;

            case ANDROID_AVAILMEM:
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) gameApp
                        .getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                // Available memory comes from ActivityManager in bytes, unlike the total above,
                // which is rounded down to megabytes.
                strResult = String.valueOf(mi.availMem);
                break;

            default:
                strResult = null;
                break;
        }

        return (strResult == null ? "" : strResult);
    }

    /**
     * True when the package manager reports either low-latency audio or pro audio; false when
     * there is no GameApp instance.
     */
    public static boolean isLowLatencyDevice() {
        GameApp gameApp = GameApp.getInstance();
        boolean hasLowLatencyAudio = false;

        if (gameApp != null) {
            boolean isLowLatencyFeature = GameApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
            boolean isProFeature = GameApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
            hasLowLatencyAudio = isLowLatencyFeature || isProFeature;
        }

        return hasLowLatencyAudio;
    }

    public static String getServerEnvironment() {
        String result = "";
        GameApp gameApp = GameApp.getInstance();

        if (gameApp != null) {
            // The value comes back as an Object and is cast to String; "" is returned only when
            // there is no GameApp instance.
            result = (String) gameApp.getBuildConfigFromGame("SERVER_ENVIRONMENT");
        }

        return result;
    }

    public static String getIMEI() {
        return EMPTY_STRING;
    }

    public static String getOpenUDID() {
        return EMPTY_STRING;
    }

    /**
     * Filled on the first call to getAndroidID. If the lookup returns null, the next call repeats
     * it.
     */
    static String m_cachedAndroidId;
    public static String getAndroidID() {
        if(m_cachedAndroidId == null) {
            m_cachedAndroidId = Settings.Secure.getString(GameApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return m_cachedAndroidId;
    }

    public static byte[] getAppAttestationResposeToken(byte[] nonce) {
        return null;
    }
        
    public static void setKeepScreenOn(final boolean screenOn) {
        final GameApp gameApp = GameApp.getInstance();
        // The view is captured on the calling thread; with no view, nothing is posted.
        final GL2JNISurfaceView view = gameApp.getView();

        // sanity check
        if(view == null) {
            return;
        }

        gameApp.runOnUiThread(new Runnable() {
            public void run() {
                view.setKeepScreenOn(screenOn);
            }
        });
    }

    public static void setRequestedOrientation() {
        final GameApp gameApp = GameApp.getInstance();

        gameApp.runOnUiThread(new Runnable() {
            public void run() {

                // Changes orientation only when exactly one family is allowed: a flag of 12 allows
                // landscape only and locks sensor landscape. A flag allowing both families, or
                // neither, leaves the current setting unchanged.
                int orientationFlag = GameApp.getAllowedScreenRotations();

                // bits 1 and 2 are the portrait rotations, bits 4 and 8 the landscape ones
                boolean isAnyPortraitOrientationAllowed = ((orientationFlag & 1) != 0) || ((orientationFlag & 2) != 0);
                boolean isAnyLandscapeOrientationAllowed = ((orientationFlag & 4) != 0) || ((orientationFlag & 8) != 0);

                if (isAnyPortraitOrientationAllowed && ! isAnyLandscapeOrientationAllowed) {
                    gameApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                if (isAnyLandscapeOrientationAllowed && ! isAnyPortraitOrientationAllowed) {
                    gameApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        });
    }

    public static String getAppVersion()
    {
        String strAppVersion = "";

        GameApp	gameApp	= GameApp.getInstance();

        try
        {
            // The flags argument does not affect versionName; if the package cannot be found, the
            // result stays "".
            PackageInfo	pInfo	= gameApp.getPackageManager().getPackageInfo( gameApp.getPackageName(),  PackageManager.GET_SIGNATURES );

            strAppVersion = pInfo.versionName;
        }
        catch ( NameNotFoundException e)
        {
            GameApp.debuggerException(e);
        }

        return strAppVersion;
    }
}
