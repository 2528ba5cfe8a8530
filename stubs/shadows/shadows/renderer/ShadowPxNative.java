// Stand-in for the script side of Java listener proxies (a native library that is not here): the
// natives of com.pelronix.PxNative. Each listener call is kept; the script answers with the first
// argument of the last call (its value as a number, boolean or text, or its first object).
package shadows.renderer;

import com.pelronix.PxNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PxNative.class)
public class ShadowPxNative {
    /** One listener call as the script side got it. */
    public static class Invoke {
        public String listenerName;
        public String methodName;
        public int argCount;
        public String strArgs;
        public Object[] objs;
        public Object[] objClassNames;
        public int objCount;
    }

    public static final List<Invoke> invokes = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void pxListenerInvoke(String listenerName, String methodName, int argCount, String strArgs, Object[] objs, Object[] objClassNames, int objCount) {
        Invoke invoke = new Invoke();
        invoke.listenerName = listenerName;
        invoke.methodName = methodName;
        invoke.argCount = argCount;
        invoke.strArgs = strArgs;
        invoke.objs = objs;
        invoke.objClassNames = objClassNames;
        invoke.objCount = objCount;
        invokes.add(invoke);
    }

    /** The value of the last call's first argument, after its tag ("I:5" gives "5"). */
    private static String firstValue() {
        String args = invokes.isEmpty() ? "" : invokes.get(invokes.size() - 1).strArgs;
        int end = args.indexOf("=|@1|2@|=");
        String first = end < 0 ? args : args.substring(0, end);
        return first.substring(first.indexOf(':') + 1);
    }

    @Implementation
    protected static boolean nativeListenerResultBoolean() {
        return Boolean.parseBoolean(firstValue());
    }

    @Implementation
    protected static double nativeListenerResultNumber() {
        try {
            return Double.parseDouble(firstValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Implementation
    protected static String nativeListenerResultString() {
        return firstValue();
    }

    @Implementation
    protected static Object nativeListenerResultObject() {
        Invoke last = invokes.isEmpty() ? null : invokes.get(invokes.size() - 1);
        return last == null || last.objCount == 0 ? null : last.objs[0];
    }
}
