/*
 * Draws a rectangle's border from one parsed record. UpdateData reads a matrix, a rectangle, four
 * side widths, a line-type field it ignores, four side colors and eight radius floats.
 * SelectBorderType then picks a drawing mode: Round when the first radius pair is positive,
 * Colorful when the sides differ, and Simple otherwise. OnDraw draws in that mode under the stored
 * matrix, and the dx/dy overload adds a translation for one call only.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelronix.embedded.PxDrawUtil;
import com.pelronix.embedded.PxLog;

public class PxDrawBorder extends PxDrawBase implements PxDrawItemBase {
    private Matrix mMatrix;
    private Rect mRect;
    private Paint mPaint;
    private int []mWidths;//{left,top,right,bottom}
    private int []mColors;//{left,top,right,bottom}
    private float []mRadius;//x/y radius pairs
    /**
     * Starts as Simple with all widths zero, so a draw before any UpdateData does nothing.
     */
    private BorderType mBorderType;
    public PxDrawBorder() {
        mMatrix = new Matrix();
        mRect = new Rect();
        mPaint = new Paint();
        mWidths = new int[]{0,0,0,0};
        mColors=new int[]{0,0,0,0};
        mRadius=new float[]{0f,0f,0f,0f,0f,0f,0f,0f};
        mBorderType = BorderType.Simple;
    }

    /**
     * @return 是否支持圆角边框
     */
    private boolean SupportRoundBorder() {
        return true;
    }

    private boolean HasRadius() {
        // Only the first x/y pair is checked, and drawing reads only that pair, so the other six
        // floats have no effect.
        return mRadius[0] > 0 || mRadius[1] > 0;
    }

    @Override
    public int Type() {
        return 4;
    }


    @Override
    public int OnDraw(Canvas canvas) {
        // Returns before save, so an empty rectangle leaves the canvas state untouched.
        if ((this.mRect.width() == 0) || (this.mRect.height() == 0)) {
            return 0;
        }
        try {
            canvas.save();
            // setMatrix replaces the canvas matrix rather than combining with it, and the save
            // above lets restore put the old one back.
            canvas.setMatrix(mMatrix);
            mPaint.setStyle(Paint.Style.STROKE);
            if (this.mBorderType == BorderType.Round && this.SupportRoundBorder()) {
                final int Width = mWidths[0];
                if (Width > 0) {
                    // A stroke is centred on its path, so insetting by half the width keeps the
                    // ink inside mRect. For example, width 4 on (0,0,100,50) gives a path of
                    // (2,2,98,48), and the ink covers 0..100 by 0..50.
                    float half = Width / 2f;
                    mPaint.setStrokeWidth(Width);
                    mPaint.setColor(mColors[0]);
                    // Anti-aliasing stays on in the shared mPaint, so later Simple or Colorful
                    // draws by this item also anti-alias.
                    mPaint.setAntiAlias(true);
                    // Round mode uses only side 0's width and color.
                    canvas.drawRoundRect(this.mRect.left + half, this.mRect.top + half, this.mRect.right - half, this.mRect.bottom - half, mRadius[0], mRadius[1], mPaint);
                }
            }
            else if (this.mBorderType == BorderType.Simple) {
                final int Width = this.mWidths[0];
                if (Width > 0) {
                    float half = Width / 2f;
                    mPaint.setStrokeWidth(Width);
                    mPaint.setColor(mColors[0]);
                    canvas.drawRect(this.mRect.left + half, this.mRect.top + half, this.mRect.right - half, this.mRect.bottom - half, mPaint);
                }
            }
            else if (this.mBorderType == BorderType.Colorful) {
                int Width = this.mWidths[0];
                if (Width > 0) {
                    float half = Width / 2f;
                    mPaint.setStrokeWidth(Width);
                    mPaint.setColor(mColors[0]);
                    // Each side is a separate line, with index 0 on the left, 1 on top, 2 on the
                    // right and 3 on the bottom. Each line is inset by half its own width, so
                    // lines meeting at a corner overlap there.
                    canvas.drawLine(this.mRect.left + half, this.mRect.top,this.mRect.left + half,this.mRect.top + this.mRect.height(), mPaint);
                }
                Width = this.mWidths[1];
                if (Width > 0) {
                    float half = Width / 2f;
                    mPaint.setStrokeWidth(Width);
                    mPaint.setColor(mColors[1]);
                    canvas.drawLine(this.mRect.left , this.mRect.top+half,this.mRect.left + this.mRect.width(),this.mRect.top+half, mPaint);
                }
                Width = this.mWidths[2];
                if (Width > 0) {
                    float half = Width / 2f;
                    mPaint.setStrokeWidth(Width);
                    mPaint.setColor(mColors[2]);
                    canvas.drawLine((this.mRect.left+this.mRect.width()) - half, this.mRect.top,(this.mRect.left+this.mRect.width())- half,this.mRect.top+this.mRect.height(), mPaint);
                }
                Width = this.mWidths[3];
                if (Width > 0) {
                    float half = Width / 2f;
                    mPaint.setStrokeWidth(Width);
                    mPaint.setColor(mColors[3]);
                    canvas.drawLine(this.mRect.left , (this.mRect.top+this.mRect.height())- half,this.mRect.left+this.mRect.width(),(this.mRect.top+this.mRect.height())- half, mPaint);
                }
            }
            canvas.restore();
        } catch (Exception e) {
            // Drawing errors are logged rather than thrown, and the method still returns 0.
            PxLog.Error(String.format("Draw Border err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int OnDraw(Canvas canvas, float dx, float dy) {
        // The offset applies to this draw only, so the stored matrix is put back afterwards.
        Matrix stored = new Matrix(this.mMatrix);
        // postTranslate applies dx and dy after the stored transform, so the shift is in canvas
        // units.
        this.mMatrix.postTranslate(dx, dy);
        int ret = this.OnDraw(canvas);
        this.mMatrix.set(stored);
        return ret;
    }

    private void SelectBorderType() {
        // Round wins over Colorful, so a record with radii and sides of different colors is drawn
        // as one single-color rounded outline.
        if (this.HasRadius() && this.SupportRoundBorder()) {
            this.mBorderType = BorderType.Round;
        }
        else if (PxDrawUtil.HasDiffElement(mWidths,4) || PxDrawUtil.HasDiffElement(mColors,4)) {
            this.mBorderType = BorderType.Colorful;
        }
        else {
            this.mBorderType = BorderType.Simple;
        }
    }
    @Override
    public int UpdateData(byte[] data,int start) {
        // The field order matches the byte layout: 28 + 16 + 16 + 4 + 16 + 32, so a full record
        // returns 112.
        this.Reset(start);
        ParseMatrix(this.mMatrix, data);
        ParseRect(this.mRect, data);
        ParseWidth(mWidths,data);
        ParseLineType(data);
        ParseColor(mColors,data);
        ParseRadius(mRadius,data);
        // This must run after parsing, because it reads the new widths, colors and radii.
        SelectBorderType();
        return GetOffsetLength();
    }
}
