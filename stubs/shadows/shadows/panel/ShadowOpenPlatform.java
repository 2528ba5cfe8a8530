// Stand-in for the panel SDK core (a native library that is not here), acting as the JS SDK: the
// natives of com.rallaria.gamelet.api.OpenPlatform. Opened, it reports S2E_SDK_INITIALIZED to the
// entry (GameletAPI.OnMessageToEntryDelegate) once the main thread runs again; an opened app gets a
// window from ViewManager.createWindowWithUrlDelegate that runs the SDK's core script (the apps
// themselves are not here), or the error that it reports; a message to an app goes to its windows (sendMsgToWindowDelegate);
// closing an app destroys its windows (destroyWindowDelegate). What it was told is kept for a test.
package shadows.panel;

import android.os.Handler;
import android.os.Looper;

import com.rallaria.gamelet.api.EGameletCMD;
import com.rallaria.gamelet.api.EGameletErrorCode;
import com.rallaria.gamelet.api.GameletAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.rallaria.gamelet.api.OpenPlatform")
public class ShadowOpenPlatform {
    /** The page every app window loads. */
    public static final String APP_URL = "asset://openplatform/gameletcore.bin";

    /** An app's window: its app, the window info it was made with, and what the page told. */
    public static class Window {
        public String appId;
        public String winInfo;
        public String loadedUrl;
        public boolean loaded;
        public final List<String> messages = new ArrayList<>();
    }

    public static String config;
    public static boolean opened;
    public static int env;
    public static String userData;
    /** Windows by the view id ViewManager gave them. */
    public static final Map<Integer, Window> windows = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Messages the game sent to apps, as the SDK got them. */
    public static final List<String> toApps = Collections.synchronizedList(new ArrayList<>());

    /** Sends a message from the JS SDK to the entry; returns the entry's answer. */
    public static int toEntry(String message) {
        return ReflectionHelpers.callStaticMethod(GameletAPI.class, "OnMessageToEntryDelegate",
                ClassParameter.from(String.class, message));
    }

    static Object callGamelet(String className, String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callStaticMethod(ShadowOpenPlatform.class.getClassLoader(),
                "com.rallaria.gamelet.api." + className, method, args);
    }

    /** 0 for a JSON config, else -1. */
    @Implementation
    protected static int NativeSetConfig(String config) {
        try {
            new JSONObject(config);
        } catch (JSONException e) {
            return -1;
        }
        ShadowOpenPlatform.config = config;
        return 0;
    }

    @Implementation
    protected static void NativeDeinitialize() {
        opened = false;
        windows.clear();
    }

    @Implementation
    protected static void NativeOpenJsSdk(int env, String userData) {
        opened = true;
        ShadowOpenPlatform.env = env;
        ShadowOpenPlatform.userData = userData;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (opened) {
                toEntry("{\"cmd\":" + EGameletCMD.S2E_SDK_INITIALIZED.getValue() + "}");
            }
        });
    }

    @Implementation
    protected static void NativeCloseJsSdk() {
        opened = false;
        windows.clear();
    }

    /** Asks for the app's window, for the page named in openParam ("index" if none). */
    @Implementation
    protected static int NativeOpenApp(String appID, String openParam) {
        try {
            JSONObject param = openParam.trim().isEmpty() ? new JSONObject() : new JSONObject(openParam);
            JSONObject winInfo = new JSONObject();
            winInfo.put("appPage", param.optString("appPage", "index"));
            winInfo.put("windowConfig", new JSONObject().put("notifyFontList", true));
            Window window = new Window();
            window.appId = appID;
            window.winInfo = winInfo.toString();
            int viewId = (Integer) callGamelet("ViewManager", "createWindowWithUrlDelegate",
                    ClassParameter.from(String.class, appID), ClassParameter.from(String.class, window.winInfo),
                    ClassParameter.from(String.class, APP_URL));
            if (viewId == EGameletErrorCode.InvalidArgs.getValue() || viewId == EGameletErrorCode.AppIdNotFound.getValue()) {
                return viewId;
            }
            windows.put(viewId, window);
            return 0;
        } catch (JSONException e) {
            return EGameletErrorCode.InvalidArgs.getValue();
        }
    }

    /** Destroys the app's windows; AppIdNotFound when it has none. */
    @Implementation
    protected static int NativeCloseApp(String appID) {
        int ret = EGameletErrorCode.AppIdNotFound.getValue();
        for (Map.Entry<Integer, Window> entry : new ArrayList<>(windows.entrySet())) {
            if (entry.getValue().appId.equals(appID)) {
                windows.remove(entry.getKey());
                ret = (Integer) callGamelet("ViewManager", "destroyWindowDelegate",
                        ClassParameter.from(int.class, entry.getKey()),
                        ClassParameter.from(String.class, entry.getValue().winInfo));
            }
        }
        return ret;
    }

    /** A G_SEND_MESSAGE_TO_APP message: its args (text as is) go to each window of toAppID. */
    @Implementation
    protected static void NativeSendMessageToApp(String message) {
        toApps.add(message);
        try {
            JSONObject json = new JSONObject(message);
            if (json.getInt("cmd") != EGameletCMD.G_SEND_MESSAGE_TO_APP.getValue()) {
                return;
            }
            String appId = json.getString("toAppID");
            String args = json.get("args").toString();
            for (Map.Entry<Integer, Window> entry : new ArrayList<>(windows.entrySet())) {
                if (entry.getValue().appId.equals(appId)) {
                    callGamelet("ViewManager", "sendMsgToWindowDelegate",
                            ClassParameter.from(int.class, entry.getKey()), ClassParameter.from(String.class, args));
                }
            }
        } catch (JSONException e) {
            // not a message for an app
        }
    }

    @Implementation
    protected static void NativeRefreshUserData(String data) {
        userData = data;
    }
}
