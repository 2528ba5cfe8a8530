// Stand-in for the game engine's pointer and scroll natives (ll.A): recorded in Engine.calls.
package shadows.engine;

import ll.A;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(A.class)
public class ShadowA {
    @Implementation
    protected static void ab(float x, float y) {
        Engine.record("ab", x, y);
    }

    @Implementation
    protected static void aa(float h, float v) {
        Engine.record("aa", h, v);
    }
}
