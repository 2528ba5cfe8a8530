// Stand-in for the page renderer and script VM (a native library that is not here): the natives of
// com.pelronix.embedded.PxEbdNative. Startup keeps the listener; views and VMs get ids above 0.
// Work a page asks for (loading, messages) is done on the next PxNative_Tick, as the renderer does:
// an asset:// page is read through the listener's StartLoaderFile, then the view gets one plain
// frame (clip, fill, border, pop in its size) and OnLoadComplete; a message to a loaded page comes
// back as OnMessage. A VM runs files loaded through the listener and, once it has run one, answers
// "ok" to "ready" and echoes other messages. What each call was told is kept for a test to read.
package shadows.renderer;

import android.content.Context;
import android.view.Surface;

import com.pelronix.embedded.PxCanvasMgr;
import com.pelronix.embedded.PxEbdNative;
import com.pelronix.embedded.PxEbdNativeListener;
import com.pelronix.embedded.PxViewListener;

import shadows.engine.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(PxEbdNative.class)
public class ShadowPxEbdNative {
    /** A page view: its listener, size, and the page it shows (null until one loads). */
    public static class View {
        public PxViewListener listener;
        public int width;
        public int height;
        public String page;
    }

    /** A script VM: the files it has run. */
    public static class VM {
        public final List<String> files = new ArrayList<>();
    }

    /** Colours of the frame sent to a loaded page (0xAARRGGBB). */
    public static final int FILL_COLOR = 0xFFFFFFFF;
    public static final int BORDER_COLOR = 0xFF000000;

    public static PxEbdNativeListener listener;
    public static String cachePath;
    public static boolean started;
    public static int ticks;
    public static final Map<Integer, View> views = new LinkedHashMap<>();
    public static final Map<Integer, VM> vms = new LinkedHashMap<>();
    public static final Map<String, String> fonts = new HashMap<>();
    public static String defaultFont;
    /** Input and page calls, one line each ("name arg arg ..."). */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static final List<Runnable> pending = new ArrayList<>();
    private static int nextId;

    private static void record(String name, Object... args) {
        Engine.record(calls, name, args);
    }

    /** The recorded calls of that name, without their names. */
    public static List<String> argsOf(String name) {
        return Engine.argsOf(calls, name);
    }

    /** Reads a file through the loader listener; null when it is not loaded. */
    private static byte[] load(String path) {
        final byte[][] data = new byte[1][];
        try {
            if (listener == null || !listener.StartLoaderFile(path, (name, bytes) -> data[0] = bytes)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return data[0];
    }

    @Implementation
    protected static int PxNative_Startup(Context context, PxEbdNativeListener pListener, PxCanvasMgr canvasMgr, String path, int width, int height) {
        if (started) {
            return -1;
        }
        started = true;
        listener = pListener;
        cachePath = path;
        return 0;
    }

    @Implementation
    protected static int PxNative_Shutdown() {
        if (!started) {
            return -1;
        }
        started = false;
        listener = null;
        views.clear();
        vms.clear();
        fonts.clear();
        pending.clear();
        return 0;
    }

    @Implementation
    protected static void PxNative_Tick() {
        ticks++;
        List<Runnable> work = new ArrayList<>(pending);
        pending.clear();
        for (Runnable runnable : work) {
            runnable.run();
        }
    }

    @Implementation
    protected static String nativeVersion() {
        return "1.0.0-standin";
    }

    /** The applet's config.json under the cache folder, at zipSavedPath/appletName; "" if none. */
    @Implementation
    protected static String PxNative_LoadAppletConfig(String zipSavedPath, String appletName) {
        File file = new File(cachePath + "/" + zipSavedPath + "/" + appletName + "/config.json");
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Implementation
    protected static int PxNative_SetDefaultFont(int appID, String fontStyleName) {
        defaultFont = fontStyleName;
        return 0;
    }

    @Implementation
    protected static int PxNative_AddFontByPath(int appID, String fontStyleName, String fontPath, boolean isSystemFont) {
        fonts.put(fontStyleName, fontPath);
        return 0;
    }

    @Implementation
    protected static int nativeScriptVMCreate() {
        vms.put(++nextId, new VM());
        return nextId;
    }

    /** 0 when the file was loaded through the listener and run, else -1. */
    @Implementation
    protected static int nativeScriptVMDoFile(int nVMId, String path) {
        VM vm = vms.get(nVMId);
        if (vm == null || load(path) == null) {
            return -1;
        }
        vm.files.add(path);
        return 0;
    }

    /** null from a VM that has run no file. */
    @Implementation
    protected static String nativeScriptVMSendMessage(int nVMId, String message, int nTimeoutMillisecond) {
        VM vm = vms.get(nVMId);
        if (vm == null || vm.files.isEmpty()) {
            return null;
        }
        return "ready".equals(message) ? "ok" : message;
    }

    @Implementation
    protected static int nativeScriptVMDestroy(int nVMId) {
        return vms.remove(nVMId) == null ? -1 : 0;
    }

    @Implementation
    protected static int PxNative_ViewCreate(PxViewListener pListener, Surface surface, int width, int height, int flags) {
        View view = new View();
        view.listener = pListener;
        view.width = width;
        view.height = height;
        views.put(++nextId, view);
        return nextId;
    }

    /**
     * Accepted for a known view (0, else -1); on the next tick an asset:// page is read and drawn,
     * and OnLoadComplete tells its result (0, or -1 with an error in the log).
     */
    @Implementation
    protected static int PxNative_ViewLoadUrl(int nViewId, String strUrl) {
        record("ViewLoadUrl", nViewId, strUrl);
        View view = views.get(nViewId);
        if (view == null) {
            return -1;
        }
        pending.add(() -> {
            if (views.get(nViewId) != view) {
                return;
            }
            if (strUrl.startsWith("asset://") && load(strUrl) != null) {
                view.page = strUrl;
                byte[] frame = frame(view.width, view.height);
                view.listener.onNeedUpdate(frame, frame.length, 0);
                view.listener.OnLoadComplete(strUrl, 0);
            } else {
                if (listener != null) {
                    listener.OnPixPluginLog(0, 2, "load failed: " + strUrl);
                }
                view.listener.OnLoadComplete(strUrl, -1);
            }
        });
        return 0;
    }

    /** A clip, a fill and a border over the whole view, then the pop. */
    private static byte[] frame(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocate(45 + 81 + 113 + 1).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0);
        putMatrixAndRect(buffer, width, height);
        buffer.put((byte) 5);
        putMatrixAndRect(buffer, width, height);
        buffer.putInt(FILL_COLOR);
        buffer.put(new byte[32]);
        buffer.put((byte) 4);
        putMatrixAndRect(buffer, width, height);
        for (int i = 0; i < 4; i++) {
            buffer.putInt(2);
        }
        buffer.putInt(0);
        for (int i = 0; i < 4; i++) {
            buffer.putInt(BORDER_COLOR);
        }
        buffer.put(new byte[32]);
        buffer.put((byte) 1);
        return buffer.array();
    }

    private static void putMatrixAndRect(ByteBuffer buffer, int width, int height) {
        buffer.putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putInt(0);
        buffer.putInt(0).putInt(0).putInt(width).putInt(height);
    }

    /** Accepted for a known view; on the next tick a loaded page answers with the same message. */
    @Implementation
    protected static int PxNative_ViewSendMessage(int nViewId, String strMsg) {
        record("ViewSendMessage", nViewId, strMsg);
        View view = views.get(nViewId);
        if (view == null) {
            return -1;
        }
        pending.add(() -> {
            if (views.get(nViewId) == view && view.page != null) {
                view.listener.OnMessage(strMsg);
            }
        });
        return 0;
    }

    @Implementation
    protected static int PxNative_ViewClose(int nViewId) {
        record("ViewClose", nViewId);
        View view = views.get(nViewId);
        if (view == null) {
            return -1;
        }
        view.page = null;
        return 0;
    }

    @Implementation
    protected static int PxNative_ViewDestroy(int nViewId) {
        record("ViewDestroy", nViewId);
        return views.remove(nViewId) == null ? -1 : 0;
    }

    @Implementation
    protected static void PxNative_ViewUpdateSize(int nViewId, int nWidth, int nHeight) {
        View view = views.get(nViewId);
        if (view != null) {
            view.width = nWidth;
            view.height = nHeight;
        }
    }

    @Implementation
    protected static int PxNative_ViewMouseEvent(int nViewId, int x, int y, int button, int clickCount, boolean bPress) {
        record("ViewMouseEvent", nViewId, x, y, button, clickCount, bPress);
        return views.containsKey(nViewId) ? 0 : -1;
    }

    @Implementation
    protected static void PxNative_ViewKeyBoardInput(int nViewId, String text, boolean isSelecting, boolean isComposing, boolean isPositionChanged) {
        record("ViewKeyBoardInput", nViewId, text, isSelecting, isComposing, isPositionChanged);
    }

    @Implementation
    protected static void PxNative_ViewKeyEvent(int nViewId, int keyCode) {
        record("ViewKeyEvent", nViewId, keyCode);
    }
}
