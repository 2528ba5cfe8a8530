/*
 * Robolectric tests that feed touch, hover, scroll and surface callbacks into the launched game's
 * view and compare the strings the Engine shadow records for each native call. Each test launches
 * through Start, takes the activity's view as the stage, and empties Engine.calls so that only its
 * own events are compared. touch() builds multi-pointer events. setFixedSize sets the buffer size
 * from which the view derives the scale it applies to coordinates and surface sizes.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sellerex.squad.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

import shadows.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class GL2JNISurfaceViewTest {
    private GL2JNISurfaceView stage;

    @Before
    public void start() throws Exception {
        stage = Start.launch().get().getView();
        // Clearing after the launch drops any calls made during start-up, so the lists compared
        // below hold only the events this test sends.
        Engine.calls.clear();
    }

    /** A touch event of the given action with pointers 0, 1, ... at the given x, y pairs. */
    private static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, so an odd trailing value is dropped; pointer i gets id i, which
        // matches its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the source is the touchscreen;
        // meta state, buttons, device, edge flags and flags are zero and both precisions are 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void touchesReachTheEngineScaledByTheFixedSize() {
        // The display is 640x360: a 320x90 buffer halves x and quarters y; a zero size is ignored.
        stage.setFixedSize(320, 90);
        stage.setFixedSize(0, 50);
        // Pointer index 1 goes into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below refer to the second pointer.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        stage.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 100));
        stage.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 200, 100, 400, 200));
        stage.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 210, 120, 420, 240));
        stage.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer1, 210, 120, 420, 240));
        stage.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 210, 120));
        stage.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 50, 50));

        // Each record reads action, x, y, pointer id; for example 200,100 at x/2 and y/4 gives
        // "100 25". The pointer-down sends only pointer 1, the move sends both, the pointer-up
        // sends the lifted pointer with action 1, and the cancel sends zeros whatever its
        // coordinates.
        assertEquals(Arrays.asList("0 100 25 0", "0 200 50 1", "2 105 30 0", "2 210 60 1", "1 210 60 1",
                "1 105 30 0", "3 0 0 0"), Engine.argsOf("nOnTouchEvent"));
    }

    @Test
    public void surfaceEventsReachTheEngineWithTheScaledSize() {
        stage.setFixedSize(320, 90);
        // Robolectric's fake holder exposes the callbacks the view registered, so the test can
        // fire created, changed and destroyed in that order.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(stage).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The 1x1 size passed here is not what the engine receives, as the assertion below shows.
        holder.emitSurfaceChanged(0, 1, 1);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }

        // The engine gets the view's 640x360 times the scale.
        assertEquals(Arrays.asList("nOnSurfaceCreated", "nOnSurfaceChanged 320 90", "nOnSurfaceDestroyed"),
                Engine.calls);
    }

    @Test
    public void hoverAndScrollReachTheEngine() {
        // A touch() event moved to the mouse source, so it goes through the generic motion path
        // rather than the touch path.
        MotionEvent hover = touch(MotionEvent.ACTION_HOVER_MOVE, 30, 40);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 50;
        coords.y = 60;
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, -1);
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, 2);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        // One mouse pointer at 50,60 that carries a horizontal scroll of -1 and a vertical scroll
        // of 2.
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);

        stage.dispatchGenericMotionEvent(hover);
        stage.dispatchGenericMotionEvent(scroll);

        // The hover records its position under "ab"; the scroll records its position under "ab"
        // and then its two axis values under "aa".
        assertEquals(Arrays.asList("ab 30.0 40.0", "ab 50.0 60.0", "aa -1.0 2.0"), Engine.calls);
    }
}
