// Stand-in for the game engine's natives on TitanWebView: each page event is recorded in
// Engine.calls; a page's bridge call is answered with the function name and message it carried.
package shadows.engine;

import com.sellerex.titan.TitanWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TitanWebView.class)
public class ShadowTitanWebView {
    /** The engine's answer to bridge function funcName called with message: "funcName:message". */
    @Implementation
    protected String postMessage(String funcName, String message) {
        Engine.record("postMessage", funcName, message);
        return funcName + ":" + message;
    }

    @Implementation
    protected void onPageStarted(String url) {
        Engine.record("onPageStarted", url);
    }

    @Implementation
    protected void onPageFinished(String url) {
        Engine.record("onPageFinished", url);
    }

    @Implementation
    protected void onReceivedError(String url) {
        Engine.record("onReceivedError", url);
    }

    /** The engine lets every page load in the view. */
    @Implementation
    protected boolean shouldOverrideUrlLoading(String url) {
        Engine.record("shouldOverrideUrlLoading", url);
        return false;
    }

    @Implementation
    protected void onSwipeRight() {
        Engine.record("onSwipeRight");
    }

    @Implementation
    protected void hideNative() {
        Engine.record("hideNative");
    }
}
