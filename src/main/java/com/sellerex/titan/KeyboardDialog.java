package com.sellerex.titan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;

/**
 * Text entry for the engine: an edit field at the bottom of the screen above the soft keyboard.
 * For a native keyboard the field is invisible and the keyboard alone shows. Everything the user
 * does goes to the engine through VirtualKeyboardHandler's natives. Runs on the UI thread.
 */
public class KeyboardDialog extends Dialog {
    private static final String TAG = "KeyboardDialog";

    // Set through VirtualKeyboardHandler, applied each time a dialog shows.
    private static InputFilter[] sm_filters = new InputFilter[0];
    private static int sm_imeOptions = EditorInfo.IME_ACTION_DONE;
    // Latest text from the engine or the user; a dialog opens with it.
    private static String sm_text = "";
    private static KeyboardDialog sm_shownDialog;
    // Width and height the keyboard covers, in the stage's buffer pixels.
    private static final float[] sm_keyboardSize = new float[2];

    private final GameApp m_gameApp;
    private final KeyboardEditText m_editText;
    private final Rect m_visibleFrame = new Rect();
    private boolean m_settingText;

    public KeyboardDialog(GameApp gameApp) {
        super(gameApp, R.style.KeyboardDialog);
        m_gameApp = gameApp;

        m_editText = new KeyboardEditText(gameApp);
        m_editText.setSingleLine(true);
        m_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set by the engine is not echoed back to it.
                if (!m_settingText) {
                    sm_text = s.toString();
                    VirtualKeyboardHandler.inputTextChanged(sm_text);
                }
            }
        });
        m_editText.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter comes as a down and an up event; only the down counts.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                VirtualKeyboardHandler.inputOkPressed();
                VirtualKeyboardHandler.dismissKeyboardDialog(false, false);
            }
            return true;
        });
        setContentView(m_editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.KeyboardDialogAnimation);
        // Touches outside the field reach the game.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this::updateKeyboardSize);
    }

    @SuppressWarnings("deprecation")
    public void showKeyboard(boolean native_, String font) {
        Log.i(TAG, "KeyboardDialog.showKeyboard native = " + native_ + " font = " + font);
        m_editText.setFilters(sm_filters);
        m_editText.setImeOptions(sm_imeOptions);
        m_editText.setTextAppearance(getContext(), native_ ? R.style.invisibleText : R.style.largeEdittextText);
        m_editText.setBackgroundResource(native_ ? 0 : R.drawable.edit_text_style);
        m_editText.setCursorVisible(!native_);
        Typeface typeface = loadFont(getContext(), font);
        if (typeface != null) {
            m_editText.setTypeface(typeface);
        }
        setText(sm_text);

        sm_shownDialog = this;
        show();
        m_editText.requestFocus();
        updateUIFlags();
    }

    public void dismissKeyboard(boolean cancelled, boolean abandoned) {
        Log.i(TAG, "KeyboardDialog.dismissKeyboard cancelled = " + cancelled + " abandoned = " + abandoned);
        if (sm_shownDialog == this) {
            sm_shownDialog = null;
        }
        InputMethodManager imm = (InputMethodManager) m_gameApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
        }
        dismiss();
        setKeyboardSize(0.0f, 0.0f);
        VirtualKeyboardHandler.inputKeyboardDismissed();
        m_gameApp.setSystemUiVisibility();
    }

    /**
     * Keeps the bars hidden while the dialog's window has the focus.
     */
    public void updateUIFlags() {
        m_gameApp.runOnUiThread(() -> getWindow().getDecorView().setSystemUiVisibility(GameApp.IMMERSIVE_UI_FLAGS));
    }

    @Override
    public void onBackPressed() {
        escPressed();
    }

    private void escPressed() {
        VirtualKeyboardHandler.inputEscPressed();
        VirtualKeyboardHandler.dismissKeyboardDialog(true, false);
    }

    /**
     * The engine's text. A dialog showing now gets it at once, a later one when it opens.
     */
    public static void setTextFromCpp(final String text) {
        sm_text = text;
        final KeyboardDialog dialog = sm_shownDialog;
        if (dialog != null) {
            dialog.m_gameApp.runOnUiThread(() -> dialog.setText(text));
        }
    }

    public static void setFilters(InputFilter[] filters) {
        sm_filters = filters;
    }

    public static void setImeOptions(int imeOptions) {
        sm_imeOptions = imeOptions;
    }

    /**
     * idx 0 is the width, 1 the height the keyboard covers; 0 when no keyboard shows.
     */
    public static float getKeyboardSize(int idx) {
        if (idx < 0 || idx >= sm_keyboardSize.length) {
            return 0.0f;
        }
        return sm_keyboardSize[idx];
    }

    private void setText(String text) {
        m_settingText = true;
        m_editText.setText(text);
        m_editText.setSelection(m_editText.length());
        m_settingText = false;
    }

    /**
     * The keyboard covers the screen below the visible frame. Its size goes to the engine scaled
     * like touches, into the stage's buffer pixels.
     */
    private void updateKeyboardSize() {
        getWindow().getDecorView().getWindowVisibleDisplayFrame(m_visibleFrame);
        DisplayMetrics metrics = new DisplayMetrics();
        m_gameApp.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int height = Math.max(metrics.heightPixels - m_visibleFrame.bottom, 0);
        int width = height > 0 ? m_visibleFrame.width() : 0;
        GL2JNISurfaceView view = m_gameApp.getView();
        float scaleX = view != null ? view.getScaleX() : 1.0f;
        float scaleY = view != null ? view.getScaleY() : 1.0f;
        setKeyboardSize(width * scaleX, height * scaleY);
    }

    private static void setKeyboardSize(float width, float height) {
        if (sm_keyboardSize[0] != width || sm_keyboardSize[1] != height) {
            sm_keyboardSize[0] = width;
            sm_keyboardSize[1] = height;
            VirtualKeyboardHandler.keyboardSizeChanged(width, height);
        }
    }

    /**
     * The engine names a font; getFontPath gives its file, or a path in the assets.
     */
    private static Typeface loadFont(Context context, String font) {
        if (font == null || font.isEmpty()) {
            return null;
        }
        String path = VirtualKeyboardHandler.getFontPath(font);
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            if (new File(path).isFile()) {
                return Typeface.createFromFile(path);
            }
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            Log.w(TAG, "KeyboardDialog.loadFont cannot load " + path, e);
            return null;
        }
    }

    /**
     * Reports cursor moves, and takes Back before the keyboard does, so it counts as ESC.
     */
    private class KeyboardEditText extends EditText {
        KeyboardEditText(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if (isShowing()) {
                VirtualKeyboardHandler.inputSelectionChanged(selStart, selEnd);
            }
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    escPressed();
                }
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
