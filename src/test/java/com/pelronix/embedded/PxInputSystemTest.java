/*
 * Robolectric tests of how PxInputSystem routes soft keyboard input to the native view, checked
 * through the calls ShadowPxEbdNative records. Without cover mode, activation focuses the hidden
 * PxEditText and shows the IME. With cover mode, activation starts PxFloatEditorActivity and the
 * text is sent when that activity is destroyed. A delegate can take over activation entirely.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.rallaria.gamelet.api.R;
import com.sellerex.squad.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import shadows.renderer.ShadowPxEbdNative;

@RunWith(RobolectricTestRunner.class)
public class PxInputSystemTest {
    private Activity game;

    /**
     * Runs before and after each test, so argsOf only sees calls made by the current test.
     */
    @Before
    @After
    public void setUp() {
        PxInputSystem.SetInputDelegate(null);
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }
        ShadowPxEbdNative.calls.clear();
    }

    /**
     * The last child of the decor view is the PxEditText that StartUp appends.
     */
    private PxEditText hiddenField() {
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        return (PxEditText) decor.getChildAt(decor.getChildCount() - 1);
    }

    private boolean imeShown() {
        return shadowOf((InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void noCoverInputFocusesTheHiddenFieldAndSendsTextAndKeysToTheActiveView() throws Exception {
        game = Start.launch().get();
        // The third StartUp argument false selects the no-cover path; activating view 7 returns
        // true, focuses the field and shows the IME.
        PxEmbeddedMgr.StartUp(game, 0, false);
        PxEditText field = hiddenField();
        assertTrue(PxInputSystem.OnActivateInput(7, PxInputSystem.EPxInputKeyBoard_Default, "", ""));
        assertTrue(field.isFocused());
        assertTrue(imeShown());

        // Each commit is forwarded separately with view 7 and three false flags, and the trailing
        // newline of "c\n" is dropped. Only key-up events are sent: DEL up arrives as 8 and ENTER
        // up as 13, while A up and DEL down send nothing.
        InputConnection ime = field.onCreateInputConnection(new EditorInfo());
        ime.commitText("ab", 1);
        ime.commitText("c\n", 1);
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals(List.of("7 ab false false false", "7 c false false false"),
                ShadowPxEbdNative.argsOf("ViewKeyBoardInput"));
        assertEquals(List.of("7 8", "7 13"), ShadowPxEbdNative.argsOf("ViewKeyEvent"));

        // Deactivating hides the IME and resets the active view, so text committed afterwards is
        // sent for view 0.
        assertTrue(PxInputSystem.OnDeativateInput(7));
        assertFalse(imeShown());
        ime.commitText("d", 1);
        assertEquals("0 d false false false", ShadowPxEbdNative.argsOf("ViewKeyBoardInput").get(2));
    }

    /**
     * Activates view 5 and expects the next started activity to be the floating editor, then
     * builds that editor from the same intent.
     */
    private ActivityController<PxSoftInputDef.PxFloatEditorActivity> editor(int inputType, String old) {
        assertTrue(PxInputSystem.OnActivateInput(5, inputType, old, ""));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PxSoftInputDef.PxFloatEditorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PxSoftInputDef.PxFloatEditorActivity.class, intent).setup();
    }

    @Test
    public void coverInputOpensTheEditorAndItsTextReachesThePageWhenItCloses() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PxEmbeddedMgr.StartUp(game, 0, true);

        // The password type becomes a text password input with the old text filled in. NEXT leaves
        // the editor open and DONE finishes it, and the text is sent only when the editor is
        // destroyed, with three true flags.
        ActivityController<PxSoftInputDef.PxFloatEditorActivity> done = editor(PxInputSystem.EPxInputKeyBoard_Password, "old");
        PxKeyboardEditText text = done.get().findViewById(R.id.px_edit_text_delegate);
        assertEquals("old", text.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text.getInputType());
        text.setText("new");
        text.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(done.get().isFinishing());
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(done.get().isFinishing());
        done.destroy();
        assertEquals(List.of("5 new true true true"), ShadowPxEbdNative.argsOf("ViewKeyBoardInput"));

        // A null old text shows as empty and the number type maps to TYPE_CLASS_NUMBER.
        // Deactivating finishes the editor once the looper runs, and the typed text still reaches
        // the view on destroy; only the text and flags are checked.
        ActivityController<PxSoftInputDef.PxFloatEditorActivity> hidden = editor(PxInputSystem.EPxInputKeyBoard_Number, null);
        text = hidden.get().findViewById(R.id.px_edit_text_delegate);
        assertEquals("", text.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, text.getInputType());
        text.setText("42");
        assertTrue(PxInputSystem.OnDeativateInput(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hidden.get().isFinishing());
        hidden.destroy();
        assertTrue(ShadowPxEbdNative.argsOf("ViewKeyBoardInput").get(1).endsWith(" 42 true true true"));
    }

    @Test
    public void aDelegateReplacesBuiltInInputAndTheClipboardRoundTrips() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PxEmbeddedMgr.StartUp(game, 0, false);
        List<String> told = new ArrayList<>();
        // The delegate receives type, old text and placeholder but no view id. Its false results
        // become PxInputSystem's return values, and neither the field nor the IME is touched.
        PxInputSystem.SetInputDelegate(new PxEmbdKeyBoardInputDelegate() {
            public boolean OnActivateInput(int inputType, String oldText, String placeHolder) {
                told.add(inputType + " " + oldText + " " + placeHolder);
                return false;
            }

            public boolean OnDeativateInput() {
                told.add("off");
                return false;
            }
        });
        assertFalse(PxInputSystem.OnActivateInput(3, 1, "x", "hint"));
        assertFalse(hiddenField().isFocused());
        assertFalse(imeShown());
        assertFalse(PxInputSystem.OnDeativateInput(3));
        assertEquals(List.of("1 x hint", "off"), told);
        // The key event still goes to view 3, the id passed to the refused activation.
        PxInputSystem.OnKeyEvent(13);
        assertEquals(List.of("3 13"), ShadowPxEbdNative.argsOf("ViewKeyEvent"));

        // The clipboard reads as "" when empty and then returns what SetClipboard stored.
        assertEquals("", PxInputSystem.GetClipboard());
        PxInputSystem.SetClipboard("copied");
        assertEquals("copied", PxInputSystem.GetClipboard());
    }
}
