/*
 * Custom View that hosts a natively rendered page. It ties the native view's lifetime to window,
 * visibility and size callbacks, sends it touch input through PxViewCtrl, and paints the drawing
 * data the native side pushes back. Attaching builds a PxCanvas and a PxViewCtrl and passes this
 * view in as the callback listener. Native callbacks arrive through the PxViewListener methods,
 * and most are forwarded to an optional outer listener set with SetPxListener. onNeedUpdate parses
 * frame data into PxCanvas and invalidates, so onDraw replays it. PageLoadUrl, PageSendMsg and
 * PageClose must run on the main thread, and a URL given before attach is kept until the
 * controller exists.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class PxView extends View implements PxViewListener  {

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // While the state is saved, a detach is treated as temporary and onDetachedFromWindow
        // skips onDestroy, unless the activity is destroyed. Restore, screen on and resume clear
        // the flag.
        mBeSaveStatus = true;
    }
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
        mBeSaveStatus = false;
    }
    @Override
    public void onScreenStateChanged (int screenState) {
        super.onScreenStateChanged(screenState);
        if (screenState == View.SCREEN_STATE_ON) {
            mBeSaveStatus = false;
        }
    }

    @Override
    protected void onConfigurationChanged (Configuration newConfig) {
        PxLog.Log("PxView ConfigurationChanged...");
        // Sends the current size to the native side again, because a configuration change can
        // alter the view's bounds.
        onLayoutView();
    }
    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        // A detach outside a saved-state cycle, or from a destroyed activity, tears down the
        // native view. The next attach then builds a new PxViewCtrl in onCreate.
        if( !mBeSaveStatus || (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed())){
            onDestroy();
        }
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        // onCreate does nothing to the controller when one already exists, so a repeat attach only
        // resumes the native view.
        onCreate();
        onResume();
    }

    @Override
    protected void onVisibilityChanged (View changedView, int visibility) {
        super.onVisibilityChanged(changedView,visibility);
        // onVisibilityChanged and onVisibilityAggregated can both fire for one change, so onResume
        // and onPause may run more than once. PxViewCtrl only passes them on while its native id
        // is valid.
        if( visibility == View.VISIBLE){
            onResume();
        }else{
            onPause();
        }
    }

    @Override
    public void onVisibilityAggregated (boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if(isVisible){
            onResume();
        }else{
            onPause();
        }
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onSizeUpdate(w,h,oldw,oldh);
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(mPxCanvas != null){
            // On SDK_INT 23 (M) and below, the view's translation is passed to PxCanvas along with
            // the canvas.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                mPxCanvas.OnDraw(canvas, getTranslationX(), getTranslationY());
            }else{
                mPxCanvas.OnDraw(canvas);
            }
        }
    }

    private PxViewListener mPxViewListener = null;
    /**
     * True from onCreate until onDestroy; PageLoadUrl uses it to choose between loading now and
     * deferring.
     */
    private Boolean mBeViewLoaded = false;
    /**
     * Together with mPreLoadUrl, holds the last requested URL. onCreate loads it whenever it
     * builds a new controller, so the URL loads again after each detach and reattach until
     * PageClose clears it.
     */
    private Boolean mBePreUrl = false;
    private String mPreLoadUrl = "";
    private boolean mStrictMode = false;
    private PxUrlInfo mPreLoadUrlArg = null;
    private PxCanvas mPxCanvas = null;
    private Boolean mBeSaveStatus = false;
    private PxEditText mEditText = null;

    private PxViewCtrl mPxViewCtrl = null;

    public PxView(Context context) {
        super(context);
    }

    public PxView(Context context, int width, int height) {
        super(context);
    }

    public PxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Native input activation and view-loaded callbacks have no effect here; the outer listener's
     * OnViewLoaded is called from onCreate instead.
     */
    @Override
    public void OnActiveInput() {

    }

    @Override
    public void OnDeActiveInput() {

    }

    @Override
    public void OnViewLoaded(int code, String msg) {

    }

    @Override
    public void OnLoadComplete(String pageUrl, int retCode) {
        if(mPxViewListener != null){
            mPxViewListener.OnLoadComplete(pageUrl,retCode);
        }
    }


    @Override
    public void OnInternalError(int errCode, String msg) {
        if(mPxViewListener != null){
            mPxViewListener.OnInternalError(errCode,msg);
        }
    }

    @Override
    public void OnMessage(String msg) {
        if(mPxViewListener != null){
            mPxViewListener.OnMessage(msg);
        }
    }

    @Override
    public void onNeedUpdate(byte[] buff, int len, int mime) {
        // Frame data is dropped if there is no canvas yet, but the view is invalidated either way.
        if(mPxCanvas != null){
            mPxCanvas.ParseCanvasData(buff,len,mime);
        }
        invalidate();
    }

    @Override
    public void OnEventOpen(String url, String name, String specs, Boolean replace) {
        if(mPxViewListener != null){
            mPxViewListener.OnEventOpen(url,name,specs,replace);
        }
    }

    @Override
    public void OnEventAlert(String chars) {
        if(mPxViewListener != null){
            mPxViewListener.OnEventAlert(chars);
        }
    }

    /**
     * Without an outer listener, a confirm answers false.
     */
    @Override
    public Boolean OnEventConfirm(String chars) {
        if(mPxViewListener != null){
            return mPxViewListener.OnEventConfirm(chars);
        }
        return false;
    }

    @Override
    public String OnEventPrompt(String chars, String def) {
        if(mPxViewListener != null){
            return mPxViewListener.OnEventPrompt(chars,def);
        }
        // Without an outer listener, a prompt answers with an empty string rather than the default
        // passed in.
        return "";
    }

    @Override
    public void OnEventClose() {
        if(mPxViewListener != null){
            mPxViewListener.OnEventClose();
        }
    }

    @Override
    public void OnEventTransform(EPxTransformType type, int x, int y) {
        if(mPxViewListener != null){
            mPxViewListener.OnEventTransform(type,x,y);
        }
    }

    /**
     * Reached from onDestroy after the native teardown; the outer listener hears of it before the
     * edit text is disposed.
     */
    @Override
    public void OnViewDestroy() {
        if(mPxViewListener != null){
            mPxViewListener.OnViewDestroy();
        }
        if(mEditText != null){
            mEditText.Dispose();
            mEditText = null;
        }
    }

    /**
     * Before layout, getWidth() and getHeight() can be 0. PxViewCtrl raises those to 10, and later
     * size callbacks correct them. A failed deferred load is reported as OnLoadComplete(url, -2),
     * and OnViewLoaded(0, "success") is sent whether or not that load worked.
     */
    private void onCreate(){
        if(mPxCanvas == null){
            mPxCanvas = new PxCanvas();
        }
        if(mPxViewCtrl == null){
            // Held in a local so the anonymous listeners below can send layout and touch events
            // back to this view.
            PxView pxView = this;
            mPxViewCtrl = new PxViewCtrl(pxView,null,getWidth(),getHeight());
            if( mBePreUrl){
                int ret = mPxViewCtrl.PxLoadUrl(mPreLoadUrl);
                if( ret != 0){
                    if(mPxViewListener != null){
                        mPxViewListener.OnLoadComplete(mPreLoadUrl,-2);
                    }
                }
            }
            mBeViewLoaded = true;
            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    pxView.onLayoutView();
                }
            });
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return pxView.onTouch(event);
                }
            });
            if(mPxViewListener != null){
                mPxViewListener.OnViewLoaded(0,"success");
            }
        }
    }
    private void onResume(){
        if(mPxViewCtrl != null){
            mPxViewCtrl.PxResume();
            // Clearing the flag here means that once resumed, a later detach destroys the native
            // view unless state is saved again.
            mBeSaveStatus = false;
        }
    }
    public void onLayoutView(){
        if(mPxViewCtrl != null){
            mPxViewCtrl.PxUpdateSize(getWidth(), getHeight());
            invalidate();
        }
    }
    private void onSizeUpdate(int w, int h, int oldw, int oldh){
        if(mPxViewCtrl != null){
            mPxViewCtrl.PxUpdateSize(w, h);
            invalidate();
        }
    }
    private void onPause(){
        if(mPxViewCtrl != null){
            mPxViewCtrl.PxPause();
        }
    }
    /**
     * The controller is dropped even when PxDestroy fails. The canvas is emptied but kept for the
     * next attach, and OnViewDestroy then informs the outer listener.
     */
    private void onDestroy(){
        if(mPxViewCtrl != null){
            mPxViewCtrl.PxDestroy();
            mPxViewCtrl = null;
        }
        if(mPxCanvas != null){
            mPxCanvas.FreeAll();
        }
        mBeViewLoaded = false;
        OnViewDestroy();
    }
    //system touch event
    private boolean onTouch(MotionEvent event){
        if(mPxViewCtrl != null ){
            return mPxViewCtrl.PxTouchEvent(event);
        }
        return true;
    }



    public void SetPxListener(PxViewListener clbPxListener){
        mPxViewListener = clbPxListener;
    }

    /// \brief 加载Url 共有接口
    ///
    /// \param strUrl 准备加载的Url
    ///
    /// \return 0：success 失败则返回错误码
    public int PageLoadUrl(String strUrl){
        // 判定线程是否在线程内
        if(! PxEbdNative.IsInMainThread()){
            PxLog.Error("PageLoadUrl must cal InMainThread");
            return -2;
        }
        // Return codes: -2 off the main thread, -1 if the view is loaded but has no controller, 1
        // when deferred, otherwise the native load result. For example, a call before attach
        // stores the URL and returns 1, and onCreate loads it later.
        if(mBeViewLoaded){
            if(mPxViewCtrl != null){
                // The URL is remembered even when it loads at once, so it loads again if the view
                // is detached and reattached.
                mBePreUrl = true;
                mPreLoadUrl = strUrl;
                mStrictMode = false;
                int ret = mPxViewCtrl.PxLoadUrl(strUrl);
                if(ret != 0){
                    PxLog.Error("PxView LoadPage Error ret:"+ret);
                }
                return ret;
            }else{
                PxLog.Error("PxView LoadPage Error not init");
                return -1;
            }
        }else{
            mBePreUrl = true;
            mPreLoadUrl = strUrl;
            mStrictMode = false;
        }
        return 1;
    }


    /// \brief 给浏览器发消息
    ///
    /// \param strMsg 消息内容
    ///
    /// \return 0：success 失败则返回错误码
    public int PageSendMsg(String strMsg){
        if(! PxEbdNative.IsInMainThread()){
            PxLog.Error("PageSendMsg must cal InMainThread");
            return -2;
        }
        // Unlike PageLoadUrl, a message sent before attach is not queued; it fails with -1.
        if(mPxViewCtrl != null){
            int ret = mPxViewCtrl.PxSendMsg(strMsg);
            if(ret != 0){
                PxLog.Error("PxView PageSendMsg Error ret:"+ret);
            }
            return ret;
        }else{
            PxLog.Error("PxView PageSendMsg Error not init");
            return -1;
        }

    }


    /// \brief 关闭当前页面
    ///
    /// \return 0 : success 失败则返回错误码
    public int PageClose(){
        // 判定线程是否在线程内
        if(! PxEbdNative.IsInMainThread()){
            PxLog.Error("PageClose must cal InMainThread");
            return -2;
        }
        // The pending URL is cleared first, so a later reattach starts with no page even if
        // PxClose fails or there is no controller.
        mBePreUrl = false;
        mPreLoadUrl = "";
        mStrictMode = false;
        if(mPxViewCtrl != null){
            int ret = mPxViewCtrl.PxClose();
            if(ret != 0){
                PxLog.Error("PxView PageClose Error ret:"+ret);
            }else{
                // The canvas is freed and the view redrawn only when the native close returns 0.
                if(mPxCanvas != null){
                    mPxCanvas.FreeAll();
                }
                invalidate();
            }
            return ret;
        }else{
            PxLog.Error("PxView PageClose Error not init");
            return -1;
        }

    }

}
