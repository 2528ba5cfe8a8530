/*
 * Bridges Java listener interfaces to native code: as the handler of a dynamic proxy, it turns
 * each call on the proxied interface into one dispatch through PxNative.pxListenerInvoke, then
 * builds the Java return value from PxNative result getters. Arguments are flattened into a single
 * string of typed tokens. Arbitrary objects travel beside that string in two parallel arrays, one
 * holding the object and one its slash-separated class name. The listener name held by an instance
 * goes with every call, so one native entry point can serve many listeners.
 */
package com.pelronix.pxextjava;

import android.util.Log;

import com.pelronix.PxNative;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class PxDynamicListenerProxy implements InvocationHandler {

    /**
     * Log tag used only for the error messages this class writes with Log.e.
     */
    private static String Tag = "Tag pelronix PxExtJava PxNative PxDynamicListenerProxy";

    /**
     * Sent as the first argument of every native dispatch for this handler; it can be replaced
     * later through SetListenerName.
     */
    public String str_listener_name;

    public PxDynamicListenerProxy(String str_listener_name)
    {
        SetListenerName(str_listener_name);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Delegates to the static path so that code holding no handler instance can dispatch the
        // same way by passing a name itself.
        return globalInvoke(str_listener_name, proxy, method, args);
    }

    /**
     * Encodes the arguments, dispatches once to native code, then picks the result getter from the
     * method's declared return type; returns null for void methods or when any Exception is thrown
     * along the way.
     */
    public static Object globalInvoke(final String str_listener_name, Object proxy, Method method, Object[] args) throws Throwable {

        try {

            String method_name = method.getName();

            int n_arg_max = 10;

            String str_args = "";


            // Fixed to ten slots, matching n_obj_max, so object indexes 0 to 9 always fit.
            Object[] arr_obj = new Object[n_arg_max];

            // Filled in step with arr_obj: slot i holds the class name of the object at
            // arr_obj[i].
            Object arr_obj_class_name[] = new Object[n_arg_max];


            int n_index = 0;

            // Counts only the arguments sent as "O:" tokens; it is both the next free slot and the
            // count passed to native code.
            int n_obj_count = 0;

            final int n_obj_max = 10;


            // A method with no parameters yields null args, so native code gets an argument count
            // of 0 and an empty string.
            if (args != null) {
                for (Object arg : args) {

                    String str_args_splitter = "=|@1|2@|=";

                    // The separator goes only between tokens, never before the first, so three
                    // arguments true, 5 and "hi" encode as "Z:true=|@1|2@|=I:5=|@1|2@|=L:hi".
                    if (!str_args.isEmpty()) {
                        str_args += str_args_splitter;
                    }


                    // Single values use a one-letter type tag, then ':' and the value's string
                    // form; the letters match JVM descriptor letters, with J for long and L for
                    // String.
                    if (arg instanceof Boolean) {

                        str_args += "Z:" + arg;
                    } else if (arg instanceof boolean[]) {

                        boolean arr_arg[] = (boolean[]) arg;

                        // Primitive arrays use the letter plus "A", then the length and
                        // comma-joined elements, so int[]{1,2,3} becomes "IA3:1,2,3" and an empty
                        // array becomes "IA0:".
                        str_args += ("ZA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof Byte) {

                        str_args += "B:" + arg;
                    } else if (arg instanceof byte[]) {

                        byte arr_arg[] = (byte[]) arg;

                        str_args += ("BA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof Character) {

                        str_args += "C:" + arg;
                    } else if (arg instanceof char[]) {

                        char arr_arg[] = (char[]) arg;

                        str_args += ("CA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof Short) {

                        str_args += "S:" + arg;
                    } else if (arg instanceof short[]) {

                        short arr_arg[] = (short[]) arg;

                        str_args += ("SA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof Integer) {

                        str_args += "I:" + arg;
                    } else if (arg instanceof int[]) {

                        int arr_arg[] = (int[]) arg;

                        str_args += ("IA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof Long) {

                        str_args += "J:" + arg;
                    } else if (arg instanceof long[]) {

                        long arr_arg[] = (long[]) arg;

                        str_args += ("JA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof Float) {

                        str_args += "F:" + arg;
                    } else if (arg instanceof float[]) {

                        float arr_arg[] = (float[]) arg;

                        str_args += ("FA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof Double) {

                        str_args += "D:" + arg;
                    } else if (arg instanceof double[]) {

                        double arr_arg[] = (double[]) arg;

                        str_args += ("DA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += (",");
                        }
                    } else if (arg instanceof String) {

                        str_args += "L:" + arg;
                    } else if (arg instanceof String[]) {

                        String arr_arg[] = (String[]) arg;

                        str_args += ("LA" + arr_arg.length + ":");

                        for (int nIndex = 0; nIndex < arr_arg.length; ++nIndex) {
                            // String elements are joined with "]|[" rather than commas, since a
                            // comma may appear inside an element.
                            str_args += (arr_arg[nIndex]);
                            if (nIndex != (arr_arg.length - 1))
                                str_args += ("]|[");
                        }
                    } else if (arg instanceof Object) {



                        // Any other non-null argument is sent by reference: the token carries only
                        // its slot index, e.g. the first such object gives "O:0". After ten
                        // objects, further ones are logged and not stored.
                        if (n_obj_count < n_obj_max) {
                            str_args += "O:" + n_obj_count;

                            arr_obj[n_obj_count] = arg;

                            // Dots become slashes, so android.view.View is sent as
                            // "android/view/View".
                            arr_obj_class_name[n_obj_count] = arg.getClass().getName().replace('.', '/');

                            ++n_obj_count;

                        } else {
                            Log.e(Tag, "PxDynamicListenerProxy Object count n_obj_count: " + n_obj_count + " >= n_obj_max:" + n_obj_max);
                        }


                    } else if (arg == null) {

                        // A null argument of any declared type is sent as the integer token "I:0".
                        str_args += "I:" + 0;

                    } else {
                        Log.e(Tag, "PxDynamicListenerProxy  nIndex: " + n_index + " do not support type " + arg);

                        str_args += "L:" + n_index + "_error_type";
                    }

                    // Counts every argument, including nulls and objects, and is passed as the
                    // argument count.
                    ++n_index;
                }
            }

            // Must run before any result getter below, since those getters supply this call's
            // return value.
            PxNative.pxListenerInvoke(str_listener_name, method_name, n_index, str_args, arr_obj, arr_obj_class_name, n_obj_count);

            // return void
            if (method.getReturnType() == void.class)
                return null ;

            // return Boolean
            if (method.getReturnType() == Boolean.class || method.getReturnType() == boolean.class)
            {
                return Boolean.valueOf(PxNative.nativeListenerResultBoolean());
            }

            // return Byte
            if (method.getReturnType() == Byte.class  || method.getReturnType() == byte.class)
            {
                // Numeric results arrive as a double and are narrowed by the wrapper, so 300.0
                // becomes int 300 and then byte 44.
                return Byte.valueOf(Double.valueOf(PxNative.nativeListenerResultNumber()).byteValue());
            }

            // return Character
            if (method.getReturnType() == Character.class ||  method.getReturnType() == char.class)
            {
                // Goes through int before the char cast, so 65.0 yields 'A'.
                return Character.valueOf((char)Double.valueOf(PxNative.nativeListenerResultNumber()).intValue());
            }

            // return Short
            if (method.getReturnType() == Short.class ||  method.getReturnType() == short.class)
            {
                return Short.valueOf(Double.valueOf(PxNative.nativeListenerResultNumber()).shortValue());
            }

            // return Integer
            if (method.getReturnType() == Integer.class  || method.getReturnType() == int.class)
            {
                return Integer.valueOf(Double.valueOf(PxNative.nativeListenerResultNumber()).intValue());
            }

            // return Long
            if (method.getReturnType() == Long.class  || method.getReturnType() == long.class)
            {
                return Long.valueOf(Double.valueOf(PxNative.nativeListenerResultNumber()).longValue());
            }

            // return Float
            if (method.getReturnType() == Float.class  || method.getReturnType() == float.class)
            {
                return Float.valueOf(Double.valueOf(PxNative.nativeListenerResultNumber()).floatValue());
            }

            // return Double
            if (method.getReturnType() == Double.class  ||  method.getReturnType() == double.class)
            {
                return Double.valueOf(PxNative.nativeListenerResultNumber());
            }

            // return String
            if (method.getReturnType() == String.class)
            {
                return PxNative.nativeListenerResultString();
            }

            // return Any a object
            if (method.getReturnType() == Object.class)
            {
                return PxNative.nativeListenerResultObject();
            }


            // Any return type not matched above, such as arrays or interfaces, is also filled from
            // the object result getter.
            return PxNative.nativeListenerResultObject();


        } catch (Exception e) {
            // Any Exception, from encoding, dispatch or result fetching, is only printed, and the
            // call then falls through to return null.
            e.printStackTrace();
        }

        return null;
    }


    // -------------------------------------------property setter--------------------------------------------

    public void SetListenerName(String str_listener_name)
    {
        this.str_listener_name = str_listener_name;
    }
}
