/*
 * Hosts the native renderer's drawing surface and passes its lifecycle and input to native code
 * through GameApp. The surface callbacks hand the Surface to GameApp only while the native library
 * is loaded. Touches become separate down, up, move or cancel calls to GameApp.nOnTouchEvent, one
 * per pointer. setFixedSize sets the buffer size and stores width and height ratios against the
 * full display, and surfaceChanged and the touch coordinates are multiplied by those ratios.
 * Pointer hover and scroll positions go to A instead, unscaled.
 */
package com.sellerex.titan;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;

import ll.A;

public class GL2JNISurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "GL2JNIView";
    private SurfaceHolder mSurfaceHolder;
    private static final int MULTITOUCH_MAX_TOUCHES = 10;

    /**
     * Ratios of buffer size to full display size. They stay 1 until setFixedSize is called with
     * positive sizes, so until then coordinates pass through unscaled.
     */
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;

    private final Set< Integer > freeIdx = new HashSet<>(MULTITOUCH_MAX_TOUCHES);


    public GL2JNISurfaceView(Context context) {
        super(context);
        setId(R.id.stage);
        // Registering as the holder's callback is what makes surfaceCreated, surfaceChanged and
        // surfaceDestroyed run for this view.
        getHolder().addCallback(this);
        for (int i=0; i<MULTITOUCH_MAX_TOUCHES; i++) {
            freeIdx.add(i);
        }
    }

    public void setFixedSize(int width, int height) {
        // Zero or negative sizes are ignored, keeping the current buffer size and ratios.
        if (width <= 0 || height <= 0) {
            return;
        }

        WindowManager wm = GameApp.getInstance().getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        // getRealMetrics reports the whole display including system bars, so the ratios are taken
        // against physical pixels rather than this view's size.
        display.getRealMetrics(realMetrics);

        final SurfaceHolder surfaceHolder = getHolder();


        surfaceHolder.setFixedSize(width, height);

        // Example: a 1280x720 buffer on a 1920x1080 display gives about 0.667 on both axes, so a
        // touch at x 960 reaches native code as 640.
        mScaleX = (float)width / realMetrics.widthPixels;
        mScaleY = (float)height / realMetrics.heightPixels;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // Native calls are skipped while the library is not loaded, here and in the other surface
        // callbacks.
        if (GameApp.isNativeLibraryLoaded()) {
            GameApp.nOnSurfaceCreated(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        mSurfaceHolder = holder;
        // The w and h passed in are not used; the view's own size is scaled instead, so a
        // 1920x1080 view with ratios of 0.5 reports 960x540.
        final int scaledW = (int)(getWidth() * mScaleX);
        final int scaledH = (int)(getHeight() * mScaleY);
        if (GameApp.isNativeLibraryLoaded()) {
            GameApp.nOnSurfaceChanged(holder.getSurface(), scaledW, scaledH);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (GameApp.isNativeLibraryLoaded()) {
            GameApp.nOnSurfaceDestroyed(holder.getSurface());
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            // Joystick moves are only logged and reported as handled; other joystick actions
            // return false so they count as unhandled.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                Log.v(TAG, "Joystick move !");

                int iMax = event.getHistorySize();

                // historical joystick samples are not forwarded
                for (int i = 0; i < iMax; i++) {
                }
                return true;
            }
            return false;
        } else if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_EXIT: {

                    // Hover positions are passed in raw view coordinates, without the ratios that
                    // touches get.
                    A.ab(event.getX(), event.getY());

                    return true;
                }
                case MotionEvent.ACTION_SCROLL: {
                    A.ab(event.getX(), event.getY());
                    // Horizontal and vertical wheel deltas go to A.aa after the pointer position
                    // has gone to A.ab.
                    final float val_x = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    final float val_y = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    A.aa(val_x, val_y);
                    return true;
                }
                default:
                    return false;
            }
        }

        // Events from any other source fall back to the default View handling.
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false, also on the first down, tells Android this view does not want the
        // gesture, so its later events are not delivered here.
        if(!GameApp.isNativeLibraryLoaded()) {
            return false;
        }
        TouchEvent touchEvent = new TouchEvent();

        // For down and up the action index picks the one pointer that changed; its id stays stable
        // for the gesture while indexes can shift as fingers come and go.
        final int index = motionEvent.getActionIndex();
        final int action = motionEvent.getActionMasked();
        final int id = motionEvent.getPointerId(index);
        int x = 0;
        int y = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchEvent.type = TouchEvent.TYPE_DOWN;
                x = (int)(motionEvent.getX(index) * mScaleX);
                y = (int)(motionEvent.getY(index) * mScaleY);
                touchEvent.x = x;
                touchEvent.y = y;
                touchEvent.id = id;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                touchEvent.type = TouchEvent.TYPE_UP;
                x = (int)(motionEvent.getX(index) * mScaleX);
                y = (int)(motionEvent.getY(index) * mScaleY);
                touchEvent.x = x;
                touchEvent.y = y;
                touchEvent.id = id;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move carries every active pointer, so each is sent as its own move call with
                // its own id and scaled position.
                for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                    final TouchEvent ev = new TouchEvent();

                    ev.type = TouchEvent.TYPE_MOVE;
                    ev.id = motionEvent.getPointerId(i);
                    ev.x = (int)(motionEvent.getX(i) * mScaleX);
                    ev.y = (int)(motionEvent.getY(i) * mScaleY);

                    GameApp.nOnTouchEvent(ev.type, ev.x, ev.y, ev.id);
                    // Clearing touchEvent keeps the shared dispatch below from sending one more
                    // event after the per-pointer moves.
                    touchEvent = null;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel is sent with x, y and id left at 0.
                touchEvent.type = TouchEvent.TYPE_CANCEL;
                break;
        }
        if (touchEvent != null) {
            GameApp.nOnTouchEvent(touchEvent.type, touchEvent.x, touchEvent.y, touchEvent.id);
        }
        return true;
    }


    public static class TouchInfo {
        public int idx;
        public int uniqueId;

        public TouchInfo(int idx_, int uniqueId_) {
            idx = idx_;
            uniqueId = uniqueId_;
        }
    }

    /**
     * Returns the buffer-to-display ratio from setFixedSize instead of the View transform scale
     * the base class reports.
     */
    @Override
    public float getScaleX() {
        return mScaleX;
    }

    @Override
    public float getScaleY() {
        return mScaleY;
    }

    /**
     * Holder for one pointer event; the TYPE_ constants are the type codes passed as the first
     * argument of GameApp.nOnTouchEvent.
     */
    public static class TouchEvent {
        public static final int TYPE_DOWN = 0;
        public static final int TYPE_UP = 1;
        public static final int TYPE_MOVE = 2;
        public static final int TYPE_CANCEL = 3;

        public int x;
        public int y;
        public int id;
        public int type;
    }
}
