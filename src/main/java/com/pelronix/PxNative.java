package com.pelronix;

/**
 * The script side's natives that PxDynamicListenerProxy calls: a listener call, then the result it
 * left, read with the getter that fits the method's return type.
 */
public class PxNative {
    /**
     * @param strArgs the arguments encoded as tagged text; object arguments are referred to by
     *                their slot in objs and objClassNames, of which objCount are used.
     */
    public static native void pxListenerInvoke(String listenerName, String methodName, int argCount, String strArgs, Object[] objs, Object[] objClassNames, int objCount);

    public static native boolean nativeListenerResultBoolean();

    public static native double nativeListenerResultNumber();

    public static native String nativeListenerResultString();

    public static native Object nativeListenerResultObject();
}
