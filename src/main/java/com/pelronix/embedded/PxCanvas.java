package com.pelronix.embedded;

import android.graphics.Canvas;

import com.pelronix.embedded.PxDrawItem.PxDrawBorder;
import com.pelronix.embedded.PxDrawItem.PxDrawClipPop;
import com.pelronix.embedded.PxDrawItem.PxDrawClipPush;
import com.pelronix.embedded.PxDrawItem.PxDrawFillRect;
import com.pelronix.embedded.PxDrawItem.PxDrawItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The draw items of a view's last frame. Each frame from the renderer replaces the previous one.
 */
public class PxCanvas {
    private List<PxDrawItemBase> mDrawItems = new ArrayList<>();

    private static PxDrawItemBase NewDrawItem(int type) {
        switch (type) {
            case 0: return new PxDrawClipPush();
            case 1: return new PxDrawClipPop();
            case 4: return new PxDrawBorder();
            case 5: return new PxDrawFillRect();
        }
        return null;
    }

    /**
     * data holds len bytes of commands, each a type byte followed by the item's payload. Parsing
     * stops at an unknown type, because its length is not known.
     */
    public void ParseCanvasData(byte[] data, int len, int mime) {
        List<PxDrawItemBase> items = new ArrayList<>();
        int offset = 0;
        while (offset < len) {
            PxDrawItemBase item = NewDrawItem(data[offset]);
            if (item == null) {
                PxLog.Error("ParseCanvasData unknown type:" + data[offset] + " at:" + offset);
                break;
            }
            offset += 1 + item.UpdateData(data, offset);
            items.add(item);
        }
        mDrawItems = items;
    }

    public void OnDraw(Canvas canvas) {
        for (PxDrawItemBase item : mDrawItems) {
            item.OnDraw(canvas);
        }
    }

    public void OnDraw(Canvas canvas, float dx, float dy) {
        for (PxDrawItemBase item : mDrawItems) {
            item.OnDraw(canvas, dx, dy);
        }
    }

    public void FreeAll() {
        mDrawItems = new ArrayList<>();
    }
}
