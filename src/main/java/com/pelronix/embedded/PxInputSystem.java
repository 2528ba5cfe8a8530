/*
 * Routes soft-keyboard requests from native views to one of three paths: a registered
 * PxEmbdKeyBoardInputDelegate, the system input method shown on a hidden PxEditText attached to
 * the activity's decor view (NoCover mode), or PxSoftInputDef in every other mode. Init must run
 * before the activation methods, ResetActivity moves the edit text to a new activity, and UnInit
 * detaches it. OnActivateInput records the view id, and OnKeyboardInput and OnKeyEvent then tag
 * the text and key codes they forward to native with it until OnDeativateInput clears it. The
 * clipboard helpers use the application context and share no state with the keyboard paths.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class PxInputSystem {
    /**
     * Defaults to NoCover until Init replaces it, and it decides the keyboard path on every
     * activate and deactivate that no delegate handles.
     */
    static PxKeyboardType gInputType = PxKeyboardType.NoCover;
    /**
     * Held weakly so this static field does not by itself keep the activity reachable, which is
     * why every reader checks get() for null.
     */
    private static WeakReference<Activity> gActivity = null;
    private static PxEditText gInputEditText;
    private static boolean gIsInited = false;
    static PxSoftInputDef g_SoftInputDef;
    /**
     * Set by OnActivateInput and reset to 0 by the non-delegate path of OnDeativateInput, so input
     * forwarded with no active view carries id 0.
     */
    private static int mCurrentViewId = 0;
    /**
     * When non-null, this takes over both activate and deactivate, and neither the edit text nor
     * PxSoftInputDef is touched.
     */
    private static PxEmbdKeyBoardInputDelegate mPxEmbdKeyBoardInputDelegate;

    // native系统输入法类型
    public static final int EPxInputKeyBoard_Default = 0;  // 键盘.
    public static final int EPxInputKeyBoard_Number  = 1;  // 数字.
    public static final int EPxInputKeyBoard_Password  = 2;  // 密码.

    //初始化
    public static void Init(Activity activity, PxKeyboardType type)  {
        // A second call is ignored even with another activity or keyboard type; switching
        // activities goes through ResetActivity instead.
        if (gIsInited)
            return;

        gInputType = type;
        gActivity = new WeakReference<Activity>(activity);
        g_SoftInputDef = new PxSoftInputDef(activity);
        // The cast requires the decor view to be a FrameLayout, otherwise a ClassCastException is
        // thrown before the edit text is attached.
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        // UnInit sets the edit text to null, so an Init after UnInit builds and attaches a fresh
        // one.
        if (gInputEditText == null) {
            gInputEditText = new PxEditText(activity);
            decorView.addView(gInputEditText);
        }

        gIsInited = true;
    }

    public static void ResetActivity(Activity activity) {
        if (!gIsInited)
            return;

        // The old edit text is disposed before it is detached; the type and the initialised flag
        // carry over to the new activity.
        gInputEditText.Dispose();

        // If the previous activity has already been collected, the removal is skipped and only the
        // new activity gets an edit text.
        Activity curActivity = gActivity == null ? null : gActivity.get();
        if (curActivity != null) {
            Window window = curActivity.getWindow();
            if (window != null) {
                FrameLayout decorView = (FrameLayout) window.getDecorView();
                if (decorView != null) {
                    decorView.removeView(gInputEditText);
                }
            }
        }

        gActivity = new WeakReference<Activity>(activity);
        g_SoftInputDef = new PxSoftInputDef(activity);
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        gInputEditText = new PxEditText(activity);
        decorView.addView(gInputEditText);
    }

    //释放
    public static void UnInit()  {
        if (!gIsInited)
            return;

        if (gInputEditText != null) {
            gInputEditText.Dispose();
        }

        Activity activity = gActivity == null ? null : gActivity.get();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                FrameLayout decorView = (FrameLayout) window.getDecorView();
                if (decorView != null)
                    decorView.removeView(gInputEditText);
            }
        }
        gInputEditText = null;

        gActivity = null;
        gIsInited = false;
    }


    //激活键盘
    public static boolean OnActivateInput(int viewId, int inputType, String oldText, String placeHolder) {
        // The view id is recorded before the delegate check, so input events are tagged with it on
        // the delegate path too.
        mCurrentViewId = viewId;
        if (mPxEmbdKeyBoardInputDelegate != null)
        {
            return mPxEmbdKeyBoardInputDelegate.OnActivateInput(inputType, oldText, placeHolder);
        }
        if (gInputType == PxKeyboardType.NoCover) {
            // Focus is taken first so that showSoftInput targets this view; SHOW_IMPLICIT asks for
            // the keyboard without forcing it.
            gInputEditText.requestFocus();

            Context context = PxEmbeddedMgr.GetApplicationContext();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(gInputEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            // map the keyboard type to the soft input type
            int nInputType = 1;
            // Maps 0, 1 and 2 to the soft input types 1, 2 and 3; any other value keeps the
            // default 1, so an inputType of 7 shows the default keyboard.
            switch (inputType) {
                case EPxInputKeyBoard_Default:{
                    nInputType = 1;
                }
                break;
                case EPxInputKeyBoard_Number:{
                    nInputType = 2;
                }
                break;
                case EPxInputKeyBoard_Password:{
                    nInputType = 3;
                }
                break;
            }

            if (g_SoftInputDef != null)
                g_SoftInputDef.showInput(nInputType, oldText);
        }

        return true;
    }

    //取消激活键盘
    public static boolean OnDeativateInput(int viewId) {
        // On the delegate path mCurrentViewId is left as it was, because the method returns before
        // the reset below.
        if (mPxEmbdKeyBoardInputDelegate != null)
        {
            return mPxEmbdKeyBoardInputDelegate.OnDeativateInput();
        }
        if (gInputType == PxKeyboardType.NoCover) {
            Context context = PxEmbeddedMgr.GetApplicationContext();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(gInputEditText.getWindowToken(), 0);
        }
        else {
            if (g_SoftInputDef != null)
                g_SoftInputDef.hideInput();
        }
        mCurrentViewId = 0;
        return true;
    }

    //输入事件
    public static void OnKeyboardInput(String text, boolean isSelecting, boolean isComposing, boolean isPositionChanged) {
        PxEbdNative.PxNative_ViewKeyBoardInput(mCurrentViewId, text, isSelecting, isComposing, isPositionChanged);
    }

    //按键事件
    public static void OnKeyEvent(int keyCode) {
        PxEbdNative.PxNative_ViewKeyEvent(mCurrentViewId, keyCode);
    }

    //获取剪切板
    public static String GetClipboard() {
        Context context = PxEmbeddedMgr.GetApplicationContext();
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // No clipboard service, no primary clip, an empty clip and a non-text first item all
        // return an empty string rather than null.
        if (clipboard == null || !clipboard.hasPrimaryClip())
            return "";
        if (clipboard.getPrimaryClip().getItemCount() > 0) {
            // Only the first item of the clip is read; any further items are ignored.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence itemText = item.getText();
            return itemText == null ? "" : itemText.toString();
        }

        return "";
    }

    //设置剪切板
    public static void SetClipboard(String text) {
        Context context = PxEmbeddedMgr.GetApplicationContext();
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;

        // The clip is plain text with a null label and replaces whatever primary clip was there.
        ClipData clipData = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clipData);
    }

    public static PxSoftInputDef GetInputManager() {
        return g_SoftInputDef;
    }

    public static void SetInputDelegate(PxEmbdKeyBoardInputDelegate delegate)
    {
        mPxEmbdKeyBoardInputDelegate = delegate;
    }
}
