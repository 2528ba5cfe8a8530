/*
 * Tests how PxDynamicListenerProxy, used as the handler of a Java dynamic proxy, passes listener
 * calls to native code. ShadowPxNative records each call as an Invoke holding the listener name,
 * method name, argument count, encoded argument text and the object arguments, and the test reads
 * the latest record after each call. The assertions pin down the encoding: a type tag per
 * argument, a fixed separator, objects given by slot, and the answer converted back to the
 * method's return type.
 */
package com.pelronix.pxextjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import shadows.renderer.ShadowPxNative;

@RunWith(RobolectricTestRunner.class)
public class PxDynamicListenerProxyTest {
    /** A listener the script side implements. */
    public interface Listener {
        /**
         * The parameter and return types here are chosen to cover primitives, strings, objects,
         * nulls, void and arrays, so each one's encoding gets checked.
         */
        int onScore(int points, String who);

        String onName(String name, long id);

        boolean onFlag(boolean flag);

        Object onObjects(List<String> list, Object nothing, StringBuilder text);

        void onPing();

        byte onByte(double value);

        char onChar(int value);

        String onArray(int[] values, String[] names);
    }

    private Listener listener;

    @Before
    public void setUp() {
        // Invokes are recorded in a static list, so it is cleared before each test for last() to
        // see only this test's calls.
        ShadowPxNative.invokes.clear();
        listener = (Listener) Proxy.newProxyInstance(Listener.class.getClassLoader(),
                new Class<?>[]{Listener.class}, new PxDynamicListenerProxy("scoreBoard"));
    }

    private static ShadowPxNative.Invoke last() {
        return ShadowPxNative.invokes.get(ShadowPxNative.invokes.size() - 1);
    }

    @Test
    public void callsReachTheScriptSideTaggedAndItsAnswerComesBackTyped() {
        // The shadow's answer comes back as the method's int return type; the record shows two
        // arguments, the encoded text and no object arguments.
        assertEquals(5, listener.onScore(5, "hi"));
        ShadowPxNative.Invoke call = last();
        assertEquals("scoreBoard onScore 2 I:5=|@1|2@|=L:hi 0",
                call.listenerName + " " + call.methodName + " " + call.argCount + " " + call.strArgs + " " + call.objCount);

        assertEquals("ann", listener.onName("ann", 9L));
        assertEquals("L:ann=|@1|2@|=J:9", last().strArgs);
        assertTrue(listener.onFlag(true));
        assertEquals("Z:true", last().strArgs);
        // The double 300.0 is answered as the byte return type, and 300 narrowed to a byte is 300
        // - 256 = 44.
        assertEquals(44, listener.onByte(300.0));
        assertEquals("D:300.0", last().strArgs);
        // The int 20013 comes back as the char with code 0x4E2D, which equals 20013.
        assertEquals('\u4e2d', listener.onChar(20013));

        listener.onPing();
        // A call with no arguments is recorded with count 0 and empty argument text.
        assertEquals("onPing 0 ", last().methodName + " " + last().argCount + " " + last().strArgs);
    }

    @Test
    public void objectsGoBySlotWithJniClassNamesAndNullsAsZero() {
        List<String> list = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        assertSame(list, listener.onObjects(list, null, text));
        ShadowPxNative.Invoke call = last();
        // Non-null objects are encoded as O with their slot number, 0 then 1, while the null in
        // between is encoded as I:0 and takes no slot, which is why objCount is 2 against argCount
        // 3.
        assertEquals("O:0=|@1|2@|=I:0=|@1|2@|=O:1", call.strArgs);
        assertEquals(3, call.argCount);
        assertEquals(2, call.objCount);
        assertArrayEquals(new Object[]{list, text}, new Object[]{call.objs[0], call.objs[1]});
        // Object class names are recorded with slashes in place of dots, in slot order.
        assertEquals("java/util/ArrayList java/lang/StringBuilder", call.objClassNames[0] + " " + call.objClassNames[1]);

        // With every object null, nothing goes into the object slots and the method returns null.
        assertNull(listener.onObjects(null, null, null));
        assertEquals(0, last().objCount);
    }

    @Test
    public void arraysAreTaggedWithTheirLength() {
        assertEquals("1,2,3", listener.onArray(new int[]{1, 2, 3}, new String[]{"a", "b"}));
        // Arrays are tagged with their element type and length, IA3 and LA2; int elements are
        // joined by commas and string elements by the separator shown.
        assertEquals("IA3:1,2,3=|@1|2@|=LA2:a]|[b", last().strArgs);
    }
}
