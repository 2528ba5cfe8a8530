// Stand-in for the game engine (a native library that is not here): what its Java-facing
// methods were told, in order, one line a call ("name arg arg ..."), for a test to read.
package shadows.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Engine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private Engine() {
    }

    /** Keeps one call: its name and its arguments, separated by spaces. */
    public static void record(String name, Object... args) {
        record(calls, name, args);
    }

    /** The same for another stand-in's list of calls. */
    public static void record(List<String> into, String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        into.add(line.toString());
    }

    /** The calls of that name, without their names. */
    public static List<String> argsOf(String name) {
        return argsOf(calls, name);
    }

    public static List<String> argsOf(List<String> calls, String name) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.equals(name) || call.startsWith(name + " ")) {
                    found.add(call.substring(name.length()).trim());
                }
            }
        }
        return found;
    }
}
