/*
 * EditText that shows the soft keyboard whenever its window gains focus and hides it whenever that
 * focus is lost, through InputMethodManager. The three constructors pass through to EditText's, so
 * it can be built in code or inflated from XML.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PxKeyboardEditText extends EditText {

    public PxKeyboardEditText(Context context) {
        super(context);
    }

    public PxKeyboardEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PxKeyboardEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);

        // Flags 0 ask for a plain show or hide; the hide uses this view's window token.
        if (focus) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, 0);
        }

        else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
