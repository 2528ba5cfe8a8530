/*
 * Ends a clip region. OnDraw restores the canvas state that the matching PxDrawClipPush saved,
 * which undoes both its matrix and its clip. The record carries no fields, so UpdateData consumes
 * nothing.
 */
package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;

import com.pelronix.embedded.PxLog;

public class PxDrawClipPop implements PxDrawItemBase {

    @Override
    public int Type() {
        return 1;
    }

    @Override
    public int OnDraw(Canvas canvas) {
        try {
            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("ClipPop err: %s", e.getMessage()));
        }

        return 0;
    }

    @Override
    public int OnDraw(Canvas canvas, float dx, float dy) {
        return this.OnDraw(canvas);
    }

    @Override
    public int UpdateData(byte[] data,int start) {
        return 0;
    }
}
