/*
 * Connects native code with an on-screen text input dialog. Native callers show, hide, fill and
 * constrain a KeyboardDialog through these static methods, and the native declarations at the end
 * carry input events back. Show and dismiss work is posted to the UI thread of the GameApp
 * instance, so the static dialog reference and the visible flag are shared between those posted
 * tasks and the calling threads. setMaxTextLength builds the input filters and IME options the
 * dialog applies, and the no-argument showKeyboard repeats the native flag and font of the last
 * explicit show.
 */
package com.sellerex.titan;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import java.io.UnsupportedEncodingException;

public class VirtualKeyboardHandler {
    private static final String TAG = "VirtualKeyboardHandler";
    /**
     * Only keyboardType 0 selects the ascii path in setMaxTextLength; every other value is handled
     * as a normal keyboard.
     */
    private static final int KEYBOARD_TYPE_ANY = 1;
    private static final int KEYBOARD_TYPE_ASCII = 0;
    private static KeyboardDialog sm_keyboardDialog;
    private static int currentKeyboardType = KEYBOARD_TYPE_ANY;
    /**
     * Any negative length means no length limit, because a length filter is added only for values
     * of zero or more.
     */
    private static int maxTextLength = -1;
    /**
     * Set true only once the posted show has run on the UI thread.
     */
    public static boolean visible;

    private static String m_lastFontUsed;
    private static boolean m_lastKeyboardWasNative;

    public static void showKeyboard() {
        // Before any explicit show, this passes false and a null font.
        showKeyboard(m_lastKeyboardWasNative, m_lastFontUsed);
    }

    public static void showKeyboard(final boolean native_, final String font) {
        if (native_) {
            Log.i(TAG, "VirtualKeyboardHandler.showKeyboard native = true");
        } else {
            Log.i(TAG, "VirtualKeyboardHandler.showKeyboard native = false");
        }
        final GameApp gameApp = GameApp.getInstance();
        // Stored before the post so that a later no-argument show repeats these settings.
        m_lastKeyboardWasNative = native_;
        m_lastFontUsed = font;
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog that is still showing is reused and shown again with the new settings;
                // otherwise a fresh one is built.
                if (sm_keyboardDialog == null || !sm_keyboardDialog.isShowing()) {
                    sm_keyboardDialog = new KeyboardDialog(gameApp);
                } else {
                    Log.i(TAG, "VirtualKeyboardHandler.showKeyboard Dialog reference exists. Dialog visible = " + sm_keyboardDialog.isShowing());
                }
                sm_keyboardDialog.showKeyboard(native_, font);
                visible = true;
            }
        });
    }

    /**
     * The field is checked inside the runnable, which is posted even before a dialog exists, so a
     * hide right after a show from another thread runs after that show. visible is cleared at once
     * on the calling thread, and again when the dismissal happens.
     */
    protected static void dismissKeyboardDialog(final boolean cancelled, final boolean abandoned) {
        GameApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sm_keyboardDialog != null) {
                    sm_keyboardDialog.dismissKeyboard(cancelled, abandoned);
                    // Dropping the reference makes a repeated dismiss do nothing and makes the
                    // next show build a new dialog.
                    sm_keyboardDialog = null;
                    visible = false;
                }
            }
        });
        visible = false;
    }

    public static void hideKeyboard() {
        dismissKeyboardDialog(false, true);
    }

    public static void setText(byte[] text) {
        String decodedText;
        try {
            decodedText = new String(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "VirtualKeyboardHandler.setText", e);
            GameApp.debuggerException(e);
            return;
        }
        // If the bytes cannot be decoded, the method returns before this line, so the dialog text
        // stays unchanged.
        KeyboardDialog.setTextFromCpp(decodedText);
    }

    public static void setMaxTextLength(int maxLength, int keyboardType) {
        int numFilters;
        int imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
        if (keyboardType == KEYBOARD_TYPE_ASCII) {
            Log.i(TAG, "VirtualKeyboardHandler.setMaxTextLength with ascii keyboard");
            numFilters = 1;
        } else {
            Log.i(TAG, "VirtualKeyboardHandler.setMaxTextLength with normal keyboard");
            numFilters = 0;
        }
        if (maxLength >= 0) {
            numFilters += 1;
        }
        currentKeyboardType = keyboardType;
        maxTextLength = maxLength;
        // The array is sized exactly. For example, the ascii type with maxLength 10 gives the
        // length filter at index 0 and the ascii filter at index 1. A normal type with maxLength
        // -1 gives an empty array.
        InputFilter[] filters = new InputFilter[numFilters];
        int filterIndex = 0;
        if (maxLength >= 0) {
            filterIndex = 1;
            filters[0] = new BetterLengthFilter(maxLength);
        }
        if (keyboardType == KEYBOARD_TYPE_ASCII) {
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_FORCE_ASCII;
            filters[filterIndex] = asciiFilter;
        }
        KeyboardDialog.setFilters(filters);
        KeyboardDialog.setImeOptions(imeOptions);
    }

    static class BetterLengthFilter implements InputFilter {
        private final int m_maxTextLength;

        public BetterLengthFilter(int maxTextLength) {
            m_maxTextLength = maxTextLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int textLength = dest.length();
            int inputLength = end - start;
            // The limit is taken from the text length after the replaced range is removed. For
            // example, with a max of 10, an existing length of 8, a 2-character replaced range and
            // 5 new characters, remaining is 4, so only the first 4 new characters are kept.
            int remaining = m_maxTextLength - (textLength - (dend - dstart));
            if (remaining <= 0) {
                return "";
            }
            if (remaining >= inputLength) {
                // Returning null accepts the input unchanged; returning an empty string rejects
                // all of it.
                return null;
            }
            return source.subSequence(start, remaining + start);
        }
    }

    private static final InputFilter asciiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // A single character of 128 or above rejects the whole insertion, not only that
                // character.
                if (source.charAt(i) >= 128) {
                    return "";
                }
            }
            return null;
        }
    };

    public static void updateUIFlags() {
        // Runs on the calling thread and does nothing when there is no dialog.
        if (sm_keyboardDialog != null) {
            sm_keyboardDialog.updateUIFlags();
        }
    }

    public static float getKeyboardSize(int idx) {
        return KeyboardDialog.getKeyboardSize(idx);
    }

    public static native String getFontPath(String font);

    public static native void inputEscPressed();

    public static native void inputKeyboardDismissed();

    public static native void inputOkPressed();

    public static native void inputSelectionChanged(int selStart, int selEnd);

    public static native void inputTextChanged(String text);

    public static native void keyboardSizeChanged(float width, float height);
}
