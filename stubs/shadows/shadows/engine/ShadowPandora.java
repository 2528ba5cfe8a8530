// Stand-in for the game engine's activity-panel callbacks (Pandora's natives): each SDK message,
// refresh request and view created or about to be destroyed is recorded in Engine.calls.
package shadows.engine;

import com.sellerex.titan.tencent.Pandora;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Pandora.class)
public class ShadowPandora {
    @Implementation
    protected static void nOnSDKMessageDelegate(String data) {
        Engine.record("nOnSDKMessageDelegate", data);
    }

    @Implementation
    protected static void nOnRefreshUserDataDelegate() {
        Engine.record("nOnRefreshUserDataDelegate");
    }

    @Implementation
    protected static void nOnViewCreatedDelegate(String appId, String windowInfo) {
        Engine.record("nOnViewCreatedDelegate", appId, windowInfo);
    }

    @Implementation
    protected static void nOnViewAboutToDestroyDelegate(String appId, String windowInfo) {
        Engine.record("nOnViewAboutToDestroyDelegate", appId, windowInfo);
    }
}
