/*
 * Keeps one process-wide registry of PxFontBitmap objects, created by Init, dropped by UnInit and
 * reached through Instance. CreateBitmapFont reuses an entry with the same key and adds a
 * reference, or builds one with a new id; either way it writes ascent, descent, line gap and units
 * per em into the caller's array. DestroyBitmapFont drops a reference and removes the entry when
 * the count reaches zero. Glyph layout and rendering look fonts up by id. Rendering draws into one
 * scratch bitmap, grown as needed, and copies its pixels out.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;

import java.util.ArrayList;
import java.util.List;

public class PxFontBitmapMgr {
    private static PxFontBitmapMgr gInstanceBitmapMgr = null;
    /**
     * The last id handed out; ids start at 1, only increase and are not reused.
     */
    private int mIntFontIdBase = 0;
    /**
     * Side of the square scratch bitmap; it only grows.
     */
    private int mIntBitmapSize = 200;
    private Bitmap mBitmapDraw = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    private Canvas mCanvasDraw = new Canvas(mBitmapDraw);
    private List<PxFontBitmap> mListPxFontBitmap = new ArrayList<>();

    public static void Init(){
        // A second Init while an instance exists does nothing.
        if (gInstanceBitmapMgr == null) {
            gInstanceBitmapMgr = new PxFontBitmapMgr();
            gInstanceBitmapMgr.OnInit();
        }
    }

    public static void UnInit(){
        if (gInstanceBitmapMgr != null) {
            gInstanceBitmapMgr.OnUnInit();
            gInstanceBitmapMgr = null;
        }
    }

    protected void OnInit(){
    }

    protected void OnUnInit(){
        // Entries left here mean CreateBitmapFont calls were not matched by DestroyBitmapFont;
        // they are only logged.
        if (mListPxFontBitmap.size() > 0){
            PxLog.Error("mListPxFontBitmap size error:" + mListPxFontBitmap.size());
        }
    }

    public static PxFontBitmapMgr Instance(){
        return gInstanceBitmapMgr;
    }

    protected int NewBitmapFontId(){
        this.mIntFontIdBase += 1;
        return this.mIntFontIdBase;
    }

    /**
     * nAttribs needs at least four slots. The method returns -1 when PxCanvasMgr is not available.
     */
    public int CreateBitmapFont(String strFontFamily, int iFontWeight, EPxFontStyle enFontStyle, int[] nAttribs)
    {
        if (PxCanvasMgr.Ptr() != null) {
            // When custom typefaces are supported, weights 1200 and 1000 give the same key and
            // share one entry. A miss here also logs an error on first creation.
            PxFontBitmap pxFontBitmap = getPxFontBitmapByKey(PxFontTypeFace.MakePxFontKey(strFontFamily, iFontWeight, enFontStyle));
            if (pxFontBitmap != null){
                nAttribs[0] = pxFontBitmap.GetDesAscent();
                nAttribs[1] = pxFontBitmap.GetDesDescent();
                nAttribs[2] = pxFontBitmap.GetDesLineGap();
                nAttribs[3] = pxFontBitmap.GetDesUnitsPerEm();
                // The reused entry gains a reference, and each such return must later be matched
                // by DestroyBitmapFont.
                pxFontBitmap.addRef();
                return pxFontBitmap.getFontId();
            }

            Typeface typeface = PxCanvasMgr.Ptr().GetFontTypeFace(strFontFamily, iFontWeight, enFontStyle);
            int nFontId = NewBitmapFontId();
            // A new entry starts with a count of 1 from its constructor.
            pxFontBitmap = new PxFontBitmap(nFontId, typeface, strFontFamily, iFontWeight, enFontStyle);
            nAttribs[0] = pxFontBitmap.GetDesAscent();
            nAttribs[1] = pxFontBitmap.GetDesDescent();
            nAttribs[2] = pxFontBitmap.GetDesLineGap();
            nAttribs[3] = pxFontBitmap.GetDesUnitsPerEm();
            mListPxFontBitmap.add(pxFontBitmap);
            return nFontId;
        }
        PxLog.Error("CreateBitmapFont error not init not PxCanvasMgr");
        return -1;
    }

    public boolean DestroyBitmapFont(int nFontId)
    {
        // Removing from the list inside the for-each is followed at once by a return, so iteration
        // never resumes after the change.
        for(PxFontBitmap pxFontBitmap : gInstanceBitmapMgr.mListPxFontBitmap) {
            if (pxFontBitmap.getFontId() == nFontId) {
                int iUseCount = pxFontBitmap.decRef();
                if (iUseCount <= 0){
                    gInstanceBitmapMgr.mListPxFontBitmap.remove(pxFontBitmap);
                }
                return true;
            }
        }
        PxLog.Error("DestroyBitmapFont FontId not found " + nFontId);
        return false;
    }

    public PxFontBitmap getPxFontBitmapById(int nFontId){
        // Linear scan; it logs and returns null when the id is absent.
        for(PxFontBitmap pxFontBitmap : mListPxFontBitmap) {
            if (pxFontBitmap.getFontId() == nFontId) {
                return pxFontBitmap;
            }
        }
        PxLog.Error("getPxFontBitmapById not found FontId:" + nFontId);
        return null;
    }

    public PxFontBitmap getPxFontBitmapByKey(String strFontKey){
        for(PxFontBitmap pxFontBitmap : mListPxFontBitmap) {
            if (pxFontBitmap.getFontKey().equals(strFontKey)) {
                return pxFontBitmap;
            }
        }
        PxLog.Error("getPxFontBitmapByKey not found FontId:" + strFontKey);
        return null;
    }

    protected String UnicodeToString(int utf32)
    {
        // Code points above the BMP become a two-char surrogate pair; an invalid code point makes
        // Character.toChars throw IllegalArgumentException.
        char[] surrogatePairs = Character.toChars(utf32);
        return new String(surrogatePairs);
    }

    public int GetGlyphBitmapFontInfo(int nFontId, int utf32, PxBitmapGlyphInfo bitmapGlyphInfo, int row, int col)
    {
        PxFontBitmap pxFontBitmap = getPxFontBitmapById(nFontId);
        if (pxFontBitmap != null)
        {
            String strData = UnicodeToString(utf32);
            // col is passed on as the target pixel height.
            pxFontBitmap.DesBuildGlyphBitmap(strData, col, bitmapGlyphInfo);
            return 0;
        }

        PxLog.Error("GetGlyphBitmapData pxFontBitmap null id:" + nFontId);
        return -1;
    }

    public int RenderGlyphBitmapFontData(int nFontId, int utf32,   int nWidth, int nHeight, int[] pixels)
    {
        PxFontBitmap pxFontBitmap = getPxFontBitmapById(nFontId);
        if (pxFontBitmap != null)
        {
            String strData = UnicodeToString(utf32);
            // The bitmap grows to the larger dimension so it stays square; 150 by 260 gives a new
            // 260 by 260 bitmap and canvas. Losing the old contents is harmless because each draw
            // clears the canvas.
            if (nWidth > mIntBitmapSize || nHeight > mIntBitmapSize) {
                mIntBitmapSize = Math.max(nWidth, nHeight);
                mBitmapDraw = Bitmap.createBitmap(mIntBitmapSize, mIntBitmapSize, Bitmap.Config.ARGB_8888);
                mCanvasDraw = new Canvas(mBitmapDraw);
            }
            pxFontBitmap.DrawTextToCanvas(mCanvasDraw, nWidth, nHeight, strData);

            // The top-left nWidth by nHeight area is copied as ARGB ints with row stride nWidth,
            // so pixels needs at least nWidth * nHeight entries.
            mBitmapDraw.getPixels(pixels, 0, nWidth, 0 , 0, nWidth, nHeight);
            return 0;
        }
        PxLog.Error("GetGlyphBitmapData pxFontBitmap null id:" + nFontId);
        return -1;
    }


}
