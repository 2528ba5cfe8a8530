/*
 * Opens a small editor activity docked at the bottom of the screen for text entry, and closes it
 * on request. showInput puts the initial text and an input-type code into the launching Intent.
 * PxFloatEditorActivity reads them in onCreate and registers a receiver for one fixed broadcast
 * action. It finishes on the Done action or when hideInput sends that broadcast, and on destroy it
 * hands the edited text to PxInputSystem.OnKeyboardInput. The outer class holds its Activity only
 * weakly, so once that Activity is collected, showInput and hideInput do nothing.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rallaria.gamelet.api.R;

import java.lang.ref.WeakReference;

/**
 * 软键盘
 *
 */

public class PxSoftInputDef {
    /**
     * Weak so this helper does not keep the host Activity alive; both uses check get() for null
     * before acting.
     */
    private WeakReference<Activity> mActivity;

    public PxSoftInputDef(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * 显示输入 文本
     * 
     * @param strText 初始文本
     */
    public void showInput(String strText) {
        // Code 1 is neither 3 nor 4, so the editor passes it to setInputType unchanged, where it
        // equals InputType.TYPE_CLASS_TEXT.
        showInput(1, strText);
    }

    public void showInput(int type, String strText) {
        Activity activity = mActivity.get();
        if (activity != null) {
            Intent intent = new Intent();
            intent.setClass(activity, PxFloatEditorActivity.class);
            // A null text is sent as an empty string, so the editor never calls setText with null
            // from this path.
            intent.putExtra("PX_SOURCE_TEXT", (strText == null) ? "" : strText);
            intent.putExtra("PX_INPUT_TYPE", type);
            activity.startActivity(intent);
        }
    }

    /**
     * 隐藏输入文本
     */
    public void hideInput() {
        Activity activity = mActivity.get();
        if (activity != null) {
            // The broadcast only closes an editor that is alive and has registered its receiver;
            // with no editor running it has no effect here.
            activity.sendBroadcast(new Intent(PxFloatEditorActivity.RECEIVER_ACTION_FINISH_PxFloatEditorActivity));
        }
    }

    public static class PxFloatEditorActivity extends Activity {
        /**
         * Shared by hideInput and FinishActivityReceiver; both sides must use this constant for
         * the close to work.
         */
        static final String RECEIVER_ACTION_FINISH_PxFloatEditorActivity = "receiver_action_finish_";
        PxKeyboardEditText mET;
        FinishActivityReceiver mFinishReceiver;

        /**
         * Codes 4 and 3 become numeric and text password types; any other code, including the
         * default 1, goes to setInputType as a raw InputType value. The cursor is put at the end
         * of the preset text before the type is applied.
         */
        private void modifyEditTextAttribute(EditText editText, Intent intent) {
            if (intent != null) {
                editText.setText(intent.getStringExtra("PX_SOURCE_TEXT"));
                int inputType = intent.getIntExtra("PX_INPUT_TYPE", 1);
                if (inputType == 4) {
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                } else if (inputType == 3) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                // Reads mET rather than the parameter, so this must run after onCreate assigns
                // mET.
                editText.setSelection(mET.getText().length());
                editText.setInputType(inputType);
            }
            editText.requestFocus();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.px_soft_input_delegate);
            mET = findViewById(R.id.px_edit_text_delegate);
            modifyEditTextAttribute(mET, getIntent());
            mET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // True is returned for every action so the field consumes them, but only Done
                    // closes the editor.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        finish();
                    }
                    return true;
                }
            });
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.BOTTOM);
            // Registered in onCreate and removed in onDestroy, so hideInput can reach the editor
            // only in between.
            mFinishReceiver = new FinishActivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(RECEIVER_ACTION_FINISH_PxFloatEditorActivity);
            registerReceiver(mFinishReceiver, filter);
        }

        @Override
        protected void onDestroy() {
            if (mFinishReceiver != null) {
                unregisterReceiver(mFinishReceiver);
            }
            // Runs after both finish paths, the Done action and the hide broadcast, so the text
            // typed so far is handed over either way.
            PxInputSystem.OnKeyboardInput(mET.getText().toString(), true, true, true);
            super.onDestroy();
        }

        class FinishActivityReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (RECEIVER_ACTION_FINISH_PxFloatEditorActivity.equals(intent.getAction())) {
                    finish();
                }
            }
        }
    }
}
