/*
 * Opens a clip region. UpdateData reads a matrix and a rectangle, 44 bytes after the skipped
 * leading byte. OnDraw saves the canvas, replaces its matrix and clips to the rectangle. OnDraw
 * does not restore, so the clip applies to the items drawn after it until a PxDrawClipPop
 * restores, and each push needs a pop.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.pelronix.embedded.PxLog;

public class PxDrawClipPush extends PxDrawBase implements PxDrawItemBase{
    private Matrix mMatrix ;
    private Rect mClipRect ;

    public PxDrawClipPush() {
        mMatrix = new Matrix();
        mClipRect = new Rect();
    }

    @Override
    public int Type() {
        return 0;
    }

    @Override
    public int OnDraw(Canvas canvas) {
        try {
            canvas.save();
            canvas.setMatrix(mMatrix);
            // clipRect intersects with the current clip, so nested pushes can only narrow the
            // region. The rectangle is in the coordinates of the matrix just set.
            canvas.clipRect(mClipRect);
        } catch (Exception e) {
            PxLog.Error(String.format("ClipPush err: %s", e.getMessage()));
        }

        return 0;
    }

    @Override
    public int OnDraw(Canvas canvas, float dx, float dy) {
        // The offset applies to this draw only, so the stored matrix is put back afterwards.
        Matrix stored = new Matrix(this.mMatrix);
        this.mMatrix.postTranslate(dx, dy);
        int ret = this.OnDraw(canvas);
        this.mMatrix.set(stored);
        return ret;
    }

    @Override
    public int UpdateData(byte[] data,int start) {
        this.Reset(start);
        this.ParseMatrix(this.mMatrix, data);
        this.ParseRect(this.mClipRect, data);
        return this.GetOffsetLength();
    }
}
