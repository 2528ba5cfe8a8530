package com.pelronix.embedded;

import android.graphics.Typeface;
import android.os.Build;

import com.pelronix.embedded.SubView.Canvas.PxCanvasFont.PxFontBitmapMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;

/**
 * Singleton handed to the renderer at startup. Creating it starts PxFontBitmapMgr and Destroy
 * stops it. The font classes reach it as SubView.Canvas.PxCanvasMgr.
 */
public class PxCanvasMgr {
    private static PxCanvasMgr gInstance = null;

    protected PxCanvasMgr() {
    }

    public static PxCanvasMgr Ptr() {
        if (gInstance == null) {
            gInstance = new PxCanvasMgr();
            PxFontBitmapMgr.Init();
        }
        return gInstance;
    }

    public static void Destroy() {
        if (gInstance != null) {
            PxFontBitmapMgr.UnInit();
            gInstance = null;
        }
    }

    /**
     * Typeface.create(Typeface, weight, italic) exists from API 28.
     */
    public static boolean SupportCustomTypeFace() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * A family added by path loads from that file ("asset://" paths from the app's assets);
     * otherwise, or when the file does not load, the system typeface of that family. The weight is
     * applied later by PxFontBitmap.
     */
    public Typeface GetFontTypeFace(String family, int weight, EPxFontStyle style) {
        if (PxEmbeddedMgr.HasCustomFont(family)) {
            String path = PxEmbeddedMgr.GetCustomFontPath(family);
            try {
                if (path.startsWith("asset://")) {
                    return Typeface.createFromAsset(PxEmbeddedMgr.GetApplicationContext().getAssets(), path.substring("asset://".length()));
                }
                return Typeface.createFromFile(path);
            } catch (Exception e) {
                PxLog.Error("GetFontTypeFace load " + path + " err: " + e.getMessage());
            }
        }
        return Typeface.create(family, style == EPxFontStyle.EPxFontStyleItalic ? Typeface.ITALIC : Typeface.NORMAL);
    }
}
