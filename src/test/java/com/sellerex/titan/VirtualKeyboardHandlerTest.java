/*
 * Robolectric tests that drive VirtualKeyboardHandler's keyboard dialog and check what it reports
 * to the engine shadow's recorded calls. The @Before launches the game, hides any open dialog,
 * empties the text and clears the engine log, so each test starts with no dialog and no recorded
 * calls. shown() returns the newest dialog and fails unless it is on screen. field() digs out the
 * dialog's EditText. The two tests cover the limited ASCII mode and the unlimited mode.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sellerex.squad.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import shadows.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class VirtualKeyboardHandlerTest {

    @Before
    public void setUp() throws Exception {
        Start.launch();
        VirtualKeyboardHandler.hideKeyboard();
        VirtualKeyboardHandler.setText(new byte[0]);
        // Cleared last, so anything the hide and setText calls reported during reset is not
        // counted by the tests.
        Engine.calls.clear();
    }

    private static KeyboardDialog shown() {
        KeyboardDialog dialog = (KeyboardDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static EditText field(KeyboardDialog dialog) {
        View content = dialog.getWindow().findViewById(android.R.id.content);
        // Relies on the EditText being the first child of the dialog's content view.
        return (EditText) ((ViewGroup) content).getChildAt(0);
    }

    @Test
    public void typedTextOkAndBackReachTheEngine() {
        // A limit of 8 with a second argument of 0 yields two input filters and the FORCE_ASCII
        // flag, whereas (-1, 1) in the next test yields neither.
        VirtualKeyboardHandler.setMaxTextLength(8, 0);
        VirtualKeyboardHandler.showKeyboard(false, "Clash_CN.ttf");
        EditText field = field(shown());
        assertEquals(Collections.singletonList("Clash_CN.ttf"), Engine.argsOf("getFontPath"));
        assertEquals(2, field.getFilters().length);
        assertEquals(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE, field.getImeOptions());

        field.append("squad");
        field.append("é!");
        field.append("-7777");
        // Only changed text is reported: "squad" gives one entry, "é!" is dropped whole and adds
        // none, and "-7777" is cut at the 8-character limit (5 + 3) to "squad-77".
        assertEquals(Arrays.asList("squad", "squad-77"), Engine.argsOf("inputTextChanged"));
        // Text pushed from the engine replaces the field's content without echoing another
        // inputTextChanged.
        VirtualKeyboardHandler.setText("hi".getBytes(StandardCharsets.UTF_8));
        assertEquals("hi", field.getText().toString());
        assertEquals(2, Engine.argsOf("inputTextChanged").size());

        // Done reports OK, then a dismissal, and clears the handler's visible flag.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, Engine.argsOf("inputOkPressed").size());
        assertEquals(1, Engine.argsOf("inputKeyboardDismissed").size());
        assertFalse(VirtualKeyboardHandler.visible);

        // The no-argument show reopens the dialog with the text it already held.
        VirtualKeyboardHandler.showKeyboard();
        KeyboardDialog dialog = shown();
        assertEquals("hi", field(dialog).getText().toString());
        // Back closes the dialog, reports Esc and a second dismissal.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(1, Engine.argsOf("inputEscPressed").size());
        assertEquals(2, Engine.argsOf("inputKeyboardDismissed").size());
    }

    @Test
    public void showingDialogIsReusedWithoutLimitsAndHideReportsIt() {
        // A negative limit installs no filters, and a second argument of 1 leaves FORCE_ASCII out
        // of the IME options.
        VirtualKeyboardHandler.setMaxTextLength(-1, 1);
        VirtualKeyboardHandler.showKeyboard(true, null);
        KeyboardDialog first = shown();
        // Showing again while the dialog is up reuses the same dialog rather than stacking a new
        // one.
        VirtualKeyboardHandler.showKeyboard(true, null);
        assertSame(first, shown());
        assertEquals(0, field(first).getFilters().length);
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE,
                field(first).getImeOptions());
        assertTrue(VirtualKeyboardHandler.visible);

        // Hiding from code also counts as a dismissal and is reported once.
        VirtualKeyboardHandler.hideKeyboard();
        assertFalse(first.isShowing());
        assertEquals(1, Engine.argsOf("inputKeyboardDismissed").size());
    }
}
