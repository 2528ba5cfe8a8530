/*
 * An invisible, focusable text field that takes soft-keyboard input and forwards it to
 * PxInputSystem without ever keeping any text. Typed characters reach the TextWatcher, which
 * passes the whole current text to PxInputSystem.OnKeyboardInput and then clears the field. Delete
 * and Enter key events from the IME pass through the wrapping PxInputConnection, which reports
 * them to PxInputSystem.OnKeyEvent as 0x08 and 0x0D on key-up. Newlines are stripped by the input
 * filter, so Enter reaches the engine only as a key event. Dispose detaches the watcher.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.HashMap;

public class PxEditText extends EditText
{
    /**
     * Every connection built by onCreateInputConnection is wrapped in this class, so IME key
     * events go to PxInputSystem and still reach the editor.
     */
    private class PxInputConnection extends InputConnectionWrapper {
        /**
         * Maps Android key codes to the codes given to PxInputSystem.OnKeyEvent; it holds only the
         * two entries put in the constructor.
         */
        private HashMap<Integer, Integer> mKeyMap = new HashMap<>();
        public PxInputConnection(InputConnection target, boolean mutable)
        {
            super(target, mutable);
            mKeyMap.put(KeyEvent.KEYCODE_DEL, 0x08);
            mKeyMap.put(KeyEvent.KEYCODE_ENTER, 0x0D);
        }

        /**
         * Returns -1 for any key code not in the map, for example a letter key, so sendKeyEvent
         * skips it.
         */
        private int TranslateKeyCode(int nKeyCode)
        {
            if(mKeyMap.containsKey(nKeyCode))
            {
                return mKeyMap.get(nKeyCode);
            }
            return -1;
        }
        public boolean sendKeyEvent(KeyEvent event) {
            // Only key-up is forwarded, so one press-and-release of Delete gives a single
            // OnKeyEvent(0x08) call.
            if(event.getAction() == KeyEvent.ACTION_UP)
            {
                int nKeyCode = TranslateKeyCode(event.getKeyCode());
                if(nKeyCode != -1)
                {
                    PxInputSystem.OnKeyEvent(nKeyCode);
                }
            }
            // The event is always passed on to the wrapped connection, whether or not it was
            // forwarded.
            return super.sendKeyEvent(event);
        }
    }
    public PxEditText(Context context) {
        super(context);
        setFocusable(true);
        // Alpha 0 hides the field while it can still hold focus and receive IME input.
        setAlpha(0);
        setClickable(false);
        setWidth(100);
        setHeight(100);
        setGravity(Gravity.BOTTOM);
        mFilter = new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend)
            {
                // Removes every newline from inserted text; for example, inserting "ab\n" leaves
                // "ab" to be added.
                return source.toString().replace("\n","");
            }
        };
        setFilters(new InputFilter[] { mFilter });
        mTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // setText("") below fires this method again with empty text, and this return stops
                // that second pass from sending an empty string.
                if (s.length() == 0){
                    return;
                }
                // Because the field is cleared after each change, s holds only the text added
                // since the last change.
                PxInputSystem.OnKeyboardInput(s.toString(), false, false, false);
                setText("");
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
        //赋值，后续如果需要去掉监听使用
        addTextChangedListener(mTextWatcher);
    }

    /**
     * After the first call mTextWatcher is null, so a second call removes nothing.
     */
    public void Dispose()
    {
        if(mTextWatcher != null)
        {
            this.removeTextChangedListener(mTextWatcher);
        }
        mTextWatcher = null;
    }
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        return new PxInputConnection(connection, true);
    }

    /**
     * Returning true accepts any view as an input-connection proxy for this field.
     */
    @Override
    public boolean checkInputConnectionProxy(View view) {
        return true;
    }

    /**
     * Returning false means the field consumes no touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }
    private InputFilter mFilter;
    private TextWatcher mTextWatcher = null;
}
