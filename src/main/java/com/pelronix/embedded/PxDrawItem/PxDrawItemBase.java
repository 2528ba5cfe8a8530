package com.pelronix.embedded.PxDrawItem;

import android.graphics.Canvas;

/**
 * One draw command of a frame. UpdateData gets the offset of the item's type byte and returns how
 * many payload bytes after it were read.
 */
public interface PxDrawItemBase {
    int Type();

    int OnDraw(Canvas canvas);

    int OnDraw(Canvas canvas, float dx, float dy);

    int UpdateData(byte[] data, int start);
}
