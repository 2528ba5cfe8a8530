/*
 * Wraps one native view id and turns Java calls into PxEbdNative calls on that id. The constructor
 * creates the native view and keeps the id it returns. Most other methods check that the id is
 * positive and otherwise log, return -1 or do nothing. PxTouchEvent turns a MotionEvent into
 * either per-pointer touch calls or one single-pointer mouse call, depending on mBeUseTouch. The
 * id goes back to 0 only after a successful PxDestroy.
 */
package com.pelronix.embedded;

import android.view.MotionEvent;
import android.view.Surface;

public class PxViewCtrl  {




    /**
     * Positive means a live native view. 0 is the initial value and the value after destroy, and a
     * creation result at or below 0 is logged.
     */
    private int mPxNativeViewId = 0;
    /**
     * Chooses between the per-pointer touch branch and the single-pointer mouse branch in
     * PxTouchEvent.
     */
    private boolean mBeUseTouch = false;

    public PxViewCtrl(PxViewListener clbView, Surface surface,int width,int height){
        // An unmeasured view reports 0, so a zero size becomes 10 and the native view never gets a
        // zero dimension. Example: 0 x 720 is sent as 10 x 720.
        if(width == 0){
            width = 10;
        }
        if(height == 0){
            height = 10;
        }
        mPxNativeViewId = PxEbdNative.PxNative_ViewCreate(clbView,surface,width,height,0);
        if(mPxNativeViewId <= 0){
            PxLog.Error("PxViewCtrl PxEbdNative PxNative_ViewCreate error " +
                    "mPxNativeViewId:"+mPxNativeViewId);
        }

    }

    /// \brief 加载Url 共有接口
    ///
    /// \param strUrl
    /// 准备加载的Url
    ///
    /// \return 0：success 失败则返回错误码
    public int PxLoadUrl(String strUrl){
        if(mPxNativeViewId > 0){
            return PxEbdNative.PxNative_ViewLoadUrl(mPxNativeViewId,strUrl);
        }
        PxLog.Error("PxViewCtrl PxLoadUrl error mPxNativeViewId:"+mPxNativeViewId);
        return -1;
    }

    /// \brief 给浏览器发消息
    ///
    /// \param strMsg 消息内容
    ///
    /// \return 0：success 失败则返回错误码
    public int PxSendMsg(String strMsg){
        if(mPxNativeViewId > 0){
            return PxEbdNative.PxNative_ViewSendMessage(mPxNativeViewId,strMsg);
        }
        PxLog.Error("PxViewCtrl PxSendMsg error mPxNativeViewId:"+mPxNativeViewId);
        return -1;
    }

    public boolean PxTouchEvent(MotionEvent event)
    {
        boolean bHandle = false;
        try {
            // In this branch bHandle reflects the native result for the last pointer sent.
            if(mBeUseTouch){
                int i=0,j=0;
                int ret = 0;
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    // ACTION_POINTER_DOWN and ACTION_POINTER_UP are sent for the pointer that
                    // changed. Down, move, up and cancel reach native as codes 0, 1, 3 and 4.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // For down and pointer-down, only the pointer that changed, found by the
                        // action index, is sent with code 0.
                        i = event.getActionIndex();
                        int pointerId = event.getPointerId(i);
                        int tx = (int) event.getX(i);
                        int ty = (int) event.getY(i);
                        int touchRet = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId,tx,ty,pointerId,0);
                        bHandle = touchRet > 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // One MOVE event carries every active pointer, so each one's position is
                        // sent. With two fingers down, two native calls are made and only the
                        // second sets bHandle.
                        for(j = 0; j<event.getPointerCount(); j++){
                            int pointerId2 = event.getPointerId(j);
                            int tx2 = (int) event.getX(j);
                            int ty2 = (int) event.getY(j);
                            int touchRet2 = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId, tx2, ty2, pointerId2, 1);
                            bHandle = touchRet2 > 0;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        i = event.getActionIndex();
                        int pointerId3 = event.getPointerId(i);
                        int tx3 = (int) event.getX(i);
                        int ty3 = (int) event.getY(i);
                        int touchRet3 = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId,tx3,ty3,pointerId3,3);
                        bHandle = touchRet3 > 0;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancel ends every pointer, so each one is sent with code 4.
                        for(j = 0; j<event.getPointerCount(); j++){
                            int pointerId5 = event.getPointerId(j);
                            int tx5 = (int) event.getX(j);
                            int ty5 = (int) event.getY(j);
                            int touchRet5 = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId, tx5, ty5, pointerId5, 4);
                            bHandle = touchRet5 > 0;
                        }
                        break;
                    // Other masked actions send nothing, leaving bHandle false.
                    default:
                        // unsupported action
                        ret = -1;
                        break;
                }
                if(mPxNativeViewId <= 0 && ret < 0){
                    PxLog.Error("PxViewCtrl PxTouchEvent error mPxNativeViewId:"+mPxNativeViewId);
                }

            }else {
                int pointerId, action;
                int x, y;
                boolean bPress = false;
                pointerId = event.getPointerId(0);
                // The first pointer is at index 0, whatever its id.
                x = (int) event.getX(0);
                y = (int) event.getY(0);

                // getAction() is not masked here, so pointer-down and pointer-up, which carry a
                // pointer index, fall to default with bPress false, and so does cancel.
                action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        bPress = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        bPress = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        bPress = false;
                        break;
                    default:
                        break;
                }
                if(mPxNativeViewId > 0){
                    // Handled when the native result is zero or more; with an invalid id the error
                    // is logged and bHandle stays false.
                    int ret = PxEbdNative.PxNative_ViewMouseEvent(mPxNativeViewId, x, y, 0, 1, bPress);
                    bHandle =  (ret >= 0) ;
                }else{
                    PxLog.Error("PxViewCtrl PxTouchEvent error mPxNativeViewId:"+mPxNativeViewId);
                }

            }
        }catch (IllegalArgumentException ile){
            ile.printStackTrace();
        }
        return bHandle;
    }


    /// \brief viewview转到前台
    public void PxResume(){
        if(mPxNativeViewId > 0){
            PxEbdNative.PxNative_ViewResume(mPxNativeViewId);
        }
    }

    /// \brief 更新页面大小，可以在onsize变化时调用
    ///
    /// \param nWidth  页面宽度
    /// \param nHeight 页面高度
    public void PxUpdateSize(int nWidth, int nHeight){
        // Unlike the constructor, this passes zero sizes through unchanged.
        if(mPxNativeViewId > 0){
            PxEbdNative.PxNative_ViewUpdateSize(mPxNativeViewId,nWidth,nHeight);
        }else{
            PxLog.Error("PxViewCtrl PxUpdateSize error mPxNativeViewId:"+mPxNativeViewId);
        }

    }


    /// \brief 暂停页面
    public void PxPause(){
        // Like PxResume, this does nothing and logs nothing when the id is invalid.
        if(mPxNativeViewId > 0){
            PxEbdNative.PxNative_ViewPause(mPxNativeViewId);
        }

    }

    /// \brief 关闭当前页面
    ///
    /// \return 0 : success 失败则返回错误码
    public int PxClose(){
        if(mPxNativeViewId > 0){
            return PxEbdNative.PxNative_ViewClose(mPxNativeViewId);
        }
        PxLog.Error("PxViewCtrl PxClose error mPxNativeViewId:"+mPxNativeViewId);
        return -1;
    }


    public int PxDestroy(){
        if(mPxNativeViewId > 0){
            int ret = PxEbdNative.PxNative_ViewDestroy(mPxNativeViewId);
            // The id is kept when native destroy fails, so a later PxDestroy can try again. After
            // success, the id checks stop further native calls.
            if(ret == 0){
                mPxNativeViewId = 0;
            }
            return ret;
        }
        PxLog.Error("PxViewCtrl PxDestroy error mPxNativeViewId:"+mPxNativeViewId);
        return -1;
    }

}
