package ll;

/**
 * Engine entry points for pointer input that is not a touch (GL2JNISurfaceView.onGenericMotionEvent).
 */
public class A {
    /** Pointer position in view pixels (hover and scroll). */
    public static native void ab(float x, float y);

    /** Scroll amounts: horizontal and vertical axis values. */
    public static native void aa(float h, float v);
}
