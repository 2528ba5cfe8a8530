/*
 * Robolectric tests of the embedded renderer's lifecycle, with the native side replaced by
 * ShadowPxEbdNative, which records ticks, fonts, the listener, the cache path and VMs in static
 * fields. Each test starts the manager and checks what reached the shadow. The shared shutDown
 * stops the manager before and after every test so that static state does not carry over between
 * tests.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.sellerex.squad.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import shadows.renderer.ShadowPxEbdNative;

@RunWith(RobolectricTestRunner.class)
public class PxEmbeddedMgrTest {
    /**
     * A shadow VM whose loaded files include this script is one that metaVMs counts.
     */
    private static final String LOADER = "asset://metaJs/applet_loader_entrance";
    private Activity game;

    @Before
    @After
    public void shutDown() {
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }
    }

    @Before
    public void open() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Advances the main looper clock by ms, running every task posted or delayed up to then; the
     * tick counts below depend on it.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int metaVMs() {
        int n = 0;
        for (ShadowPxEbdNative.VM vm : ShadowPxEbdNative.vms.values()) {
            n += vm.files.contains(LOADER) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startUpTicksRunsFontsAndVMsThenShutDownStops() throws Exception {
        // Uses the launched game activity instead of the bare one from open; the cache folder is
        // deleted beforehand so the isDirectory check shows StartUp made it.
        game = Start.launch().get();
        File cache = new File(game.getCacheDir(), "pelronix");
        cache.delete();
        assertEquals(0, PxEmbeddedMgr.AddNativeFontByPath("Early", "asset://font/Clash_CN.ttf", false));
        assertEquals(0, PxEmbeddedMgr.AddFontByPath(0, "Earlier", "asset://font/Clash_CN.ttf", false));
        assertTrue(PxEmbeddedMgr.HasCustomFont("Early") && PxEmbeddedMgr.HasCustomFont("Earlier"));
        assertEquals(0, PxEmbeddedMgr.StartUp(game, 0));
        assertTrue(cache.isDirectory());
        assertEquals(cache.getAbsolutePath(), ShadowPxEbdNative.cachePath);
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof PxEditText);
        int ticks = ShadowPxEbdNative.ticks;
        idle(100);
        assertEquals(ticks + 6, ShadowPxEbdNative.ticks);

        PxEbdNativeListener listener = ShadowPxEbdNative.listener;
        // A second StartUp while running still returns 0 and keeps the same native listener, and
        // the next 100 ms adds five ticks (ticks + 11 in all) rather than a doubled count, so no
        // second tick loop starts.
        assertEquals(0, PxEmbeddedMgr.StartUp(game, 0));
        assertSame(listener, ShadowPxEbdNative.listener);
        idle(100);
        assertEquals(ticks + 11, ShadowPxEbdNative.ticks);

        assertEquals(0, PxEmbeddedMgr.AddFontByPath(0, "Clash", "asset://font/Clash_CN.ttf", true));
        assertEquals(0, PxEmbeddedMgr.SetDefaultFont("Clash"));
        assertEquals("asset://font/Clash_CN.ttf", PxEmbeddedMgr.GetDefaultFontPath());
        assertEquals("asset://font/Clash_CN.ttf", ShadowPxEbdNative.fonts.get("Clash"));
        assertEquals("Clash", ShadowPxEbdNative.defaultFont);

        // The shadow answers "ready" with "ok" once the loader has run and echoes other messages;
        // Version matches the native version only while started.
        PxEmbdScriptVM vm = PxEmbeddedMgr.CreatePxVM(null);
        assertTrue(vm.VMId() > 0);
        assertEquals(0, vm.DoFile(LOADER));
        assertEquals("ok", vm.SendMessage("ready", 100));
        assertEquals("ping", vm.SendMessage("ping", 100));
        assertEquals(PxEbdNative.nativeVersion(), PxEmbeddedMgr.Version());

        // Throws if it is ever called, so the CallLogListener after ShutDown proves ShutDown
        // removed all log listeners; after ShutDown the tick count also stays flat and Version
        // returns "".
        PxLogListener heard = (group, level, msg) -> {
            throw new AssertionError("listener kept after ShutDown");
        };
        PxLog.AddLogListener(heard);
        assertEquals(0, PxEmbeddedMgr.ShutDown());
        assertFalse(PxEmbeddedMgr.IsStartUp());
        assertNull(PxEmbdScriptVM.GetVMById(vm.VMId()));
        assertFalse(PxEmbeddedMgr.HasCustomFont("Clash"));
        ticks = ShadowPxEbdNative.ticks;
        idle(100);
        assertEquals(ticks, ShadowPxEbdNative.ticks);
        PxLog.CallLogListener(0, 0, "after");
        assertEquals("", PxEmbeddedMgr.Version());
    }

    @Test
    public void scriptVMsFailOnMissingFilesAndClearVMDestroysAll() {
        PxEmbeddedMgr.StartUp(game, 0);
        PxEmbdScriptVM first = PxEmbeddedMgr.CreatePxVM(null);
        PxEmbdScriptVM second = PxEmbeddedMgr.CreatePxVM(null);
        // A missing file makes DoFile return -1, and a VM whose load failed answers SendMessage
        // with null.
        assertEquals(-1, first.DoFile("asset://metaJs/missing"));
        assertNull(first.SendMessage("ready", 100));
        assertSame(second, PxEmbdScriptVM.GetVMById(second.VMId()));
        assertEquals(0, second.Destroy());
        assertNull(PxEmbdScriptVM.GetVMById(second.VMId()));
        // Destroying a VM a second time returns -1; ClearVM then removes every remaining VM from
        // both the registry and the shadow.
        assertEquals(-1, second.Destroy());

        PxEmbdScriptVM.ClearVM();
        assertNull(PxEmbdScriptVM.GetVMById(first.VMId()));
        assertFalse(ShadowPxEbdNative.vms.containsKey(first.VMId()));
    }

    @Test
    public void hotUpdateMakesTheMetaVMOncePerStartUp() {
        // HotUpdate returns null before StartUp. Once started it echoes its query through a single
        // meta VM, which is reused for later calls and rebuilt after a restart, so the count stays
        // 1.
        assertNull(PxEmbeddedMgr.HotUpdate("query", 100));
        PxEmbeddedMgr.StartUp(game, 0);
        assertEquals("query", PxEmbeddedMgr.HotUpdate("query", 100));
        assertEquals("again", PxEmbeddedMgr.HotUpdate("again", 100));
        assertEquals(1, metaVMs());

        PxEmbeddedMgr.ShutDown();
        PxEmbeddedMgr.StartUp(game, 0);
        assertEquals("after restart", PxEmbeddedMgr.HotUpdate("after restart", 100));
        assertEquals(1, metaVMs());
    }

    @Test
    public void rendererLogLevelsReachPxLogAndItsListeners() {
        PxEmbeddedMgr.StartUp(game, 0);
        List<String> lines = new ArrayList<>();
        PxLog.SetLogDelegate(new PxLogDelegate() {
            public void Log(String msg) { lines.add("log " + msg); }
            public void Warn(String msg) { lines.add("warn " + msg); }
            public void Error(String msg) { lines.add("error " + msg); }
        });
        PxLog.AddLogListener((group, level, msg) -> lines.add(group + "/" + level + " " + msg));
        PxEbdNativeListener renderer = ShadowPxEbdNative.listener;
        boolean was = PxLog.GetLogSwitch();
        // With the switch off, a plugin log reaches neither the delegate nor the listener. With it
        // on, levels 0 and 3 go to Log, 1 to Warn, 2 to Error and 4 to no delegate method, while
        // the listener gets every level as group/level; the finally restores the global switch
        // even if a call throws.
        PxLog.SetLogSwitch(false);
        renderer.OnPixPluginLog(1, 0, "off");
        PxLog.SetLogSwitch(true);
        try {
            for (int level = 0; level < 5; level++) {
                renderer.OnPixPluginLog(7, level, "m" + level);
            }
        } finally {
            PxLog.SetLogSwitch(was);
            PxEmbeddedMgr.ShutDown();
        }
        assertEquals(List.of("log m0", "7/0 m0", "warn m1", "7/1 m1", "error m2", "7/2 m2",
                "log m3", "7/3 m3", "7/4 m4"), lines);
    }
}
