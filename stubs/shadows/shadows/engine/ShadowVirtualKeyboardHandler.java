// Stand-in for the game engine's natives on VirtualKeyboardHandler: what the keyboard reports is
// recorded in Engine.calls; a font name is found under the assets' font/ folder.
package shadows.engine;

import com.sellerex.titan.VirtualKeyboardHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualKeyboardHandler.class)
public class ShadowVirtualKeyboardHandler {
    @Implementation
    protected static String getFontPath(String font) {
        Engine.record("getFontPath", font);
        return "font/" + font;
    }

    @Implementation
    protected static void inputEscPressed() {
        Engine.record("inputEscPressed");
    }

    @Implementation
    protected static void inputKeyboardDismissed() {
        Engine.record("inputKeyboardDismissed");
    }

    @Implementation
    protected static void inputOkPressed() {
        Engine.record("inputOkPressed");
    }

    @Implementation
    protected static void inputSelectionChanged(int start, int end) {
        Engine.record("inputSelectionChanged", start, end);
    }

    @Implementation
    protected static void inputTextChanged(String text) {
        Engine.record("inputTextChanged", text);
    }

    @Implementation
    protected static void keyboardSizeChanged(float width, float height) {
        Engine.record("keyboardSizeChanged", width, height);
    }
}
