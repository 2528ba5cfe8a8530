/*
 * Fills a rectangle with one color, rounding its corners when the first radius pair is positive.
 * UpdateData reads a matrix, a rectangle, one color and eight radius floats, 28 + 16 + 4 + 32 = 80
 * bytes. OnDraw sets the paint, replaces the canvas matrix and draws, all between save and
 * restore. The dx/dy overload shifts the matrix for that one draw and then puts it back.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelronix.embedded.PxLog;

public class PxDrawFillRect extends PxDrawBase implements PxDrawItemBase {
    private Matrix mMatrix;
    private Rect mRect;
    private Paint mPaint;
    private float[] mRadius;//x/y radius pairs
    private int mColor = 0;

    public PxDrawFillRect() {
        this.mMatrix = new Matrix();
        this.mRect = new Rect();
        this.mPaint = new Paint();
        this.mRadius=new float[]{0f,0f,0f,0f,0f,0f,0f,0f};
    }


    private boolean SupportRadius() {
        return true;
    }


    private boolean HasRadius() {
        // Only radius[0] and radius[1] are checked and used, as one x/y corner radius shared by
        // all four corners.
        return mRadius[0] > 0 || mRadius[1] > 0;
    }

    @Override
    public int Type() {
        return 5;
    }

    private void DrawRect(Canvas canvas) {
        if (this.HasRadius() && this.SupportRadius()) {
            // Anti-aliasing stays on in the reused mPaint, so square fills drawn later by this
            // item also anti-alias.
            mPaint.setAntiAlias(true);
            canvas.drawRoundRect(this.mRect.left, this.mRect.top, this.mRect.right, this.mRect.bottom
                    , this.mRadius[0], this.mRadius[1], this.mPaint);
        }
        else {
            canvas.drawRect(this.mRect, this.mPaint);
        }
    }

    @Override
    public int OnDraw(Canvas canvas) {
        // A zero width or height skips the draw before save, so no save is left open.
        if ((this.mRect.width() == 0) || (this.mRect.height() == 0)) {
            return 0;
        }
        try {
            canvas.save();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
            // The matrix replaces the canvas transform rather than combining with it, and the
            // restore below undoes that.
            canvas.setMatrix(mMatrix);
            this.DrawRect(canvas);
            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("FillRect err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int OnDraw(Canvas canvas, float dx, float dy) {
        // The offset applies to this draw only, so the stored matrix is put back afterwards.
        Matrix stored = new Matrix(this.mMatrix);
        // postTranslate adds the offset after the stored transform, and the copy restores mMatrix
        // so the next draw is not shifted twice.
        this.mMatrix.postTranslate(dx, dy);
        int ret = this.OnDraw(canvas);
        this.mMatrix.set(stored);
        return ret;
    }

    @Override
    public int UpdateData(byte[] data,int start) {
        this.Reset(start);
        this.ParseMatrix(this.mMatrix, data);
        this.ParseRect(this.mRect, data);
        // Only one color is read, and it fills the whole shape.
        this.mColor = ParseColor(data);
        ParseRadius(mRadius,data);
        return this.GetOffsetLength();
    }
}
