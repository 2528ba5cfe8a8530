// Stand-in for the game engine's native methods on GameApp: surface and touch events and the
// sign-in state are recorded in Engine.calls; the allowed screen rotations are what a test set.
package shadows.engine;

import android.view.Surface;

import com.sellerex.titan.GameApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameApp.class)
public class ShadowGameApp extends ShadowActivity {
    /** Bits 1 and 2 allow portrait, 4 and 8 landscape; by default every rotation. */
    public static int allowedScreenRotations = 15;

    @Implementation
    protected static void nOnSurfaceCreated(Surface surface) {
        Engine.record("nOnSurfaceCreated");
    }

    @Implementation
    protected static void nOnSurfaceChanged(Surface surface, int width, int height) {
        Engine.record("nOnSurfaceChanged", width, height);
    }

    @Implementation
    protected static void nOnSurfaceDestroyed(Surface surface) {
        Engine.record("nOnSurfaceDestroyed");
    }

    @Implementation
    protected static void nOnTouchEvent(int type, int x, int y, int id) {
        Engine.record("nOnTouchEvent", type, x, y, id);
    }

    @Implementation
    protected static void setTencentWaiting(boolean waiting) {
        Engine.record("setTencentWaiting", waiting);
    }

    @Implementation
    protected static void setTencentLoggedOut(int reason) {
        Engine.record("setTencentLoggedOut", reason);
    }

    @Implementation
    protected static int getAllowedScreenRotations() {
        return allowedScreenRotations;
    }
}
