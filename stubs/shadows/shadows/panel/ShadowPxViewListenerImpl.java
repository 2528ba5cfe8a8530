// Stand-in for the panel SDK core's window callbacks (the natives of
// com.rallaria.gamelet.api.PxViewListenerImpl): a window's load result and messages are kept on its
// ShadowOpenPlatform.Window, each message goes on to the game (GameDelegate.OnSDKMessage), and a
// closed window is forgotten.
package shadows.panel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.rallaria.gamelet.api.PxViewListenerImpl")
public class ShadowPxViewListenerImpl {
    @Implementation
    protected void NativeInformWindowLoaded(int viewId, String url, boolean success) {
        ShadowOpenPlatform.Window window = ShadowOpenPlatform.windows.get(viewId);
        if (window != null) {
            window.loadedUrl = url;
            window.loaded = success;
        }
    }

    @Implementation
    protected void NativeInformWindowMessage(int viewId, String message) {
        ShadowOpenPlatform.Window window = ShadowOpenPlatform.windows.get(viewId);
        if (window != null) {
            window.messages.add(message);
            ShadowOpenPlatform.callGamelet("GameDelegate", "OnSDKMessage", ClassParameter.from(String.class, message));
        }
    }

    @Implementation
    protected void NativeInformWindowClosed(int viewId) {
        ShadowOpenPlatform.windows.remove(viewId);
    }
}
