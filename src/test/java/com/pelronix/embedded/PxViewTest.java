/*
 * Tests the embedded page view and its canvas against a native shadow that records each native
 * call by name (ShadowPxEbdNative.argsOf) and keeps the views it created, so a test can assert
 * what reached native code and in what order. A dynamic proxy listener logs every callback the
 * view makes into the heard list, and most assertions compare that list with the recorded native
 * calls. The view tests start the manager on an activity, create a view and attach it to a window,
 * then run the main looper before checking native calls, pixels and callbacks. The last two tests
 * skip the view: they build raw command frames byte by byte, feed them to a PxCanvas and read back
 * the drawn pixels.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.sellerex.squad.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shadows.renderer.ShadowPxEbdNative;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PxViewTest {
    /**
     * Used both as the URL loaded into the view and as the text expected back in the ViewLoadUrl
     * record and the OnLoadComplete callback.
     */
    private static final String PAGE = "asset://openplatform/gameletcore.bin";
    private Activity game;
    /**
     * Filled by the proxy listener in the order the view calls it; tests index into it, so any
     * extra or reordered callback shifts the indices they check.
     */
    private final List<String> heard = new ArrayList<>();
    /** Keeps each call as "method arg arg". */
    private final PxViewListener listener = (PxViewListener) Proxy.newProxyInstance(
            PxViewListener.class.getClassLoader(), new Class<?>[]{PxViewListener.class}, (p, m, a) -> {
                // The method name comes first so that a callback with no arguments is logged as
                // its bare name, as in "OnViewDestroy".
                StringBuilder line = new StringBuilder(m.getName());
                // A proxy receives a null argument array for a method without parameters, so an
                // empty array stands in to keep the loop from failing.
                for (Object arg : a == null ? new Object[0] : a) {
                    // Byte arrays are logged as the word "frame", so the expected strings do not
                    // depend on frame contents or on an array's identity text.
                    line.append(' ').append(arg instanceof byte[] ? "frame" : arg);
                }
                heard.add(line.toString());
                // Returning null fits listener methods that return void or an object.
                return null;
            });

    /**
     * Running on both sides of each test means a manager left started or calls left recorded by
     * one test cannot leak into the next, even when that test fails midway.
     */
    @Before
    @After
    public void setUp() throws Exception {
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }
        ShadowPxEbdNative.calls.clear();
    }

    /**
     * The activity is kept in a field because the view tests later reach its window and decor view
     * through it.
     */
    private void start(Activity activity) {
        game = activity;
        PxEmbeddedMgr.StartUp(game, 0);
    }

    private static void idle() {
        // Advancing the main looper by 40 ms runs the tasks the view posted, such as the deferred
        // load and the echoed message; assertions made before this would still see the earlier
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    private static Bitmap draw(android.view.View view) {
        // The 200 by 100 bitmap matches the size each test gives the view, so pixel (100, 50) is
        // the centre and x 1 lies on the left border.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(PxView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event uses the same down and event time and only one pointer, which is enough for
        // the view to report its x and y.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void queuedPageLoadsOnAttachDrawsTalksTakesTouchesAndCloses() throws Exception {
        start(Start.launch().get());
        PxView view = PxEmbeddedMgr.CreatePxView(game, 200, 100);
        view.SetPxListener(listener);
        // A return of 1 before the view is attached means the load is only queued: the empty
        // ViewLoadUrl record below shows nothing reached native code yet.
        assertEquals(1, view.PageLoadUrl(PAGE));
        assertTrue(ShadowPxEbdNative.argsOf("ViewLoadUrl").isEmpty());

        FrameLayout decor = (FrameLayout) game.getWindow().getDecorView();
        decor.addView(view, new FrameLayout.LayoutParams(200, 100));
        idle();
        // The reduce keeps the last key the views map iterates, taken here as the id of the view
        // this test just attached.
        int id = ShadowPxEbdNative.views.keySet().stream().reduce((a, b) -> b).get();
        assertEquals(List.of(id + " " + PAGE), ShadowPxEbdNative.argsOf("ViewLoadUrl"));
        assertEquals(200, ShadowPxEbdNative.views.get(id).width);
        // Attaching and idling produce exactly these two callbacks in this order, so the message
        // callback checked below lands at index 2.
        assertEquals(List.of("OnViewLoaded 0 success", "OnLoadComplete " + PAGE + " 0"), heard);
        Bitmap page = draw(view);
        assertEquals(ShadowPxEbdNative.FILL_COLOR, page.getPixel(100, 50));
        assertEquals(ShadowPxEbdNative.BORDER_COLOR, page.getPixel(1, 50));

        assertEquals(0, view.PageSendMsg("{\"hi\":1}"));
        idle();
        assertEquals("OnMessage {\"hi\":1}", heard.get(2));

        // Down and move are recorded with a trailing true and up with false; the other trailing
        // fields stay "0 1" in all four records.
        touch(view, MotionEvent.ACTION_DOWN, 10, 20);
        touch(view, MotionEvent.ACTION_MOVE, 30, 40);
        touch(view, MotionEvent.ACTION_UP, 30, 40);
        MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
        second.id = 1;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 50;
        at.y = 60;
        // A move whose only pointer has id 1 is still recorded at that pointer's coordinates, 50
        // and 60, with the same trailing fields as the single-pointer events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{second}, new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(List.of(id + " 10 20 0 1 true", id + " 30 40 0 1 true", id + " 30 40 0 1 false", id + " 50 60 0 1 true"),
                ShadowPxEbdNative.argsOf("ViewMouseEvent"));

        assertEquals(0, view.PageClose());
        // After the close the view draws nothing, so the centre pixel reads as fully transparent
        // 0.
        assertEquals(0, draw(view).getPixel(100, 50));
        decor.removeView(view);
        // Native destruction happens only when the view leaves the window, and exactly once; after
        // that, sending a message fails with -1.
        assertEquals(List.of(String.valueOf(id)), ShadowPxEbdNative.argsOf("ViewDestroy"));
        assertEquals("OnViewDestroy", heard.get(heard.size() - 1));
        assertEquals(-1, view.PageSendMsg("late"));
    }

    @Test
    public void aSavedActivityThatIsDestroyedDestroysItsPage() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        start(controller.get());
        PxView view = PxEmbeddedMgr.CreatePxView(game, 200, 100);
        game.setContentView(view);
        idle();
        int id = ShadowPxEbdNative.views.keySet().iterator().next();
        // Saving instance state before destroy leaves the page still destroyed with its id, so a
        // saved activity does not keep its native view alive.
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        assertEquals(List.of(String.valueOf(id)), ShadowPxEbdNative.argsOf("ViewDestroy"));
    }

    @Test
    public void pageCallsOffTheMainThreadAndBadUrlsFail() throws Exception {
        start(Robolectric.buildActivity(Activity.class).setup().get());
        PxView view = PxEmbeddedMgr.CreatePxView(game, 200, 100);
        view.SetPxListener(listener);
        // Sending to a view that is not attached returns -1 straight away.
        assertEquals(-1, view.PageSendMsg("not attached"));
        // An array lets the worker thread store its results where the test thread can read them
        // after the join.
        int[] offMain = new int[2];
        Thread thread = new Thread(() -> {
            offMain[0] = view.PageLoadUrl(PAGE);
            offMain[1] = view.PageClose();
        });
        thread.start();
        thread.join();
        // Both calls return -2 when made off the main thread.
        assertEquals("[-2, -2]", Arrays.toString(offMain));

        ((FrameLayout) game.getWindow().getDecorView()).addView(view);
        // An https URL is accepted with 0 at call time, but its load completes with -1 once the
        // looper runs.
        assertEquals(0, view.PageLoadUrl("https://example.com/page"));
        idle();
        assertEquals("OnLoadComplete https://example.com/page -1", heard.get(heard.size() - 1));
    }

    /** One border command over 200x100: left/top/right/bottom widths and colours, then 8 radii. */
    private static Bitmap border(int[] widths, int[] colors, float radius) {
        // The frame is exactly 113 bytes: 1 type byte, 6 floats and an int (29), 4 ints (45), 4
        // widths (61), 1 int (65), 4 colours (81) and 8 radii (113).
        ByteBuffer frame = ByteBuffer.allocate(113).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 4).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putInt(0);
        frame.putInt(0).putInt(0).putInt(200).putInt(100);
        for (int w : widths) {
            frame.putInt(w);
        }
        frame.putInt(0);
        for (int c : colors) {
            frame.putInt(c);
        }
        for (int i = 0; i < 8; i++) {
            frame.putFloat(radius);
        }
        PxCanvas canvas = new PxCanvas();
        // The length passed matches the filled buffer, so the parser reads the one border command
        // and nothing after it.
        canvas.ParseCanvasData(frame.array(), 113, 0);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        canvas.OnDraw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void bordersDrawFourEdgesWhenTheyDifferAndRoundWithARadius() {
        int red = 0xFFFF0000, green = 0xFF00FF00, blue = 0xFF0000FF;
        // The left edge is 4 pixels wide, so x 3 is still red, while the other edges are 2 wide
        // and the centre stays transparent.
        Bitmap four = border(new int[]{4, 2, 2, 2}, new int[]{red, green, green, blue}, 0);
        assertEquals(red, four.getPixel(3, 50));
        assertEquals(green, four.getPixel(100, 1));
        assertEquals(green, four.getPixel(198, 50));
        assertEquals(blue, four.getPixel(100, 98));
        assertEquals(0, four.getPixel(100, 50));

        // With three matching colours and a different bottom, each edge still keeps its own
        // colour: the last row is blue and the first column red.
        Bitmap colours = border(new int[]{2, 2, 2, 2}, new int[]{red, red, red, blue}, 0);
        assertEquals(blue, colours.getPixel(100, 99));
        assertEquals(red, colours.getPixel(0, 50));

        Bitmap round = border(new int[]{2, 2, 2, 2}, new int[]{red, red, red, red}, 20);
        assertEquals(red, round.getPixel(100, 0));
        // With a 20 pixel radius the corner pixel (1, 1) falls outside the rounded border and
        // stays transparent; with radius 0 the same pixel is red.
        assertEquals(0, round.getPixel(1, 1));
        assertEquals(red, border(new int[]{2, 2, 2, 2}, new int[]{red, red, red, red}, 0).getPixel(1, 1));
    }

    private static void matrixAndRect(ByteBuffer frame, int type, int right) {
        frame.put((byte) type).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putInt(0);
        frame.putInt(0).putInt(0).putInt(right).putInt(100);
    }

    @Test
    public void anOffsetMovesEachDrawOnceAndDoesNotAddUpOverFrames() {
        int green = 0xFF00FF00, red = 0xFFFF0000;
        // The 240 bytes hold three 45-byte headers plus a 37-byte colour body and a 68-byte border
        // body, filling the buffer exactly.
        ByteBuffer frame = ByteBuffer.allocate(240).order(ByteOrder.LITTLE_ENDIAN);
        matrixAndRect(frame, 0, 100);
        matrixAndRect(frame, 5, 200);
        frame.putInt(green).put(new byte[32]).put((byte) 1);
        matrixAndRect(frame, 4, 200);
        frame.putInt(2).putInt(2).putInt(2).putInt(2).putInt(0).putInt(red).putInt(red).putInt(red).putInt(red).put(new byte[32]);
        PxCanvas canvas = new PxCanvas();
        canvas.ParseCanvasData(frame.array(), 240, 0);
        // The frame is parsed once and drawn twice with the same offset of 50; had the offset been
        // added up across draws, the second pass would sit 50 pixels further right and x 51 would
        // no longer be red.
        for (int redraw = 0; redraw < 2; redraw++) {
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            canvas.OnDraw(new Canvas(bitmap), 50, 0);
            assertEquals(red, bitmap.getPixel(51, 50));
            assertEquals(green, bitmap.getPixel(55, 50));
            assertEquals(0, bitmap.getPixel(160, 50));
        }
    }
}
