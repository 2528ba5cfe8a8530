/*
 * Builds one weighted and styled typeface for a font family and drives two paints from it. One
 * paint stays at a fixed design size of 1000 so that ascent and descent come out in design units.
 * The other is resized on each call to measure or draw a single glyph at a requested pixel height.
 * Ascent and descent are cached lazily in fields where zero means not yet measured, and the
 * constructor fills them and derives the pixel scale from them. A use count starts at 1 and is
 * raised and lowered by addRef and decRef for the manager that shares the object.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;

import java.util.HashMap;
import java.util.Map;

public class PxFontBitmap {
    private int mIntFontId = 0;
    private String mStrFontKey;
    private Typeface mTypeFace = null;
    private TextPaint mTextPaintForInfo = new TextPaint();
    private TextPaint mTextPaintForDraw;
    /**
     * Design size in units per em; being non-zero, it makes GetDesUnitsPerEm return 1000 without
     * measuring.
     */
    private int mIntDesUnitsPerEm = 1000;
    private int mIntDesDescent = 0;
    private int mIntDesAscent = 0;
    private Map<Integer, Integer> mMapUnicodeToGlyphIndex = new HashMap<>();
    private Map<Integer, String> mMapUnicodeToString = new HashMap<>();
    private int mIntUsedRef = 0;
    /**
     * Ascent-to-descent height divided by units per em; dividing a wanted pixel height by it gives
     * the text size to set.
     */
    private float mNumPixelScale = 1.0f;
    private int mIntAscentOffset = 0;
    private int mIntDescentOffset = 0;

    public PxFontBitmap(int fontId, Typeface typeface, String family, int weight, EPxFontStyle style) {
        this.mTextPaintForDraw = new TextPaint();
        this.mIntFontId = fontId;
        // The key is built with the same weight clamping as PxFontTypeFace, so the manager's
        // lookup by key finds this object.
        this.mStrFontKey = PxFontTypeFace.MakePxFontKey(family, weight, style);
        this.mIntUsedRef = 1;
        int nTypefaceStyle = Typeface.NORMAL;
        boolean isItalic = style == EPxFontStyle.EPxFontStyleItalic;
        if (PxCanvasMgr.SupportCustomTypeFace()) {
            // Out-of-range weights are clamped: above 1000 becomes 1000, and a negative weight
            // becomes 100.
            if (weight > 1000) {
                PxLog.Warn("PxCanvasFont nWeight more 1000, to 1000");
                weight = 1000;
            } else if (weight < 0) {
                PxLog.Warn("PxCanvasFont nWeight less 0, to 100");
                weight = 100;
            }

            this.mTypeFace = Typeface.create(typeface, weight, isItalic);
        } else {
            // Without weight support the weight falls into two bands: 400 gives NORMAL or ITALIC,
            // and 450 or more gives BOLD or BOLD_ITALIC.
            if (weight < 450) {
                nTypefaceStyle = isItalic ? Typeface.ITALIC : Typeface.NORMAL;

            } else if (weight >= 450) {
                nTypefaceStyle = isItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD;
            }

            this.mTypeFace = Typeface.create(typeface, nTypefaceStyle);
        }
        // The info paint is sized to the units-per-em value, so its metrics read as design units.
        this.mTextPaintForInfo.setTextSize(GetDesUnitsPerEm());
        this.mTextPaintForInfo.setAntiAlias(true);
        this.mTextPaintForInfo.setTypeface(this.mTypeFace);
        this.mTextPaintForInfo.setColor(Color.BLACK);
        this.mTextPaintForInfo.setStyle(Paint.Style.FILL);

        // Starting size only; DesBuildGlyphBitmap and DrawTextToCanvas set the size before they
        // measure or draw.
        this.mTextPaintForDraw.setTextSize(20);
        this.mTextPaintForDraw.setAntiAlias(true);
        this.mTextPaintForDraw.setTypeface(this.mTypeFace);
        this.mTextPaintForDraw.setColor(Color.BLACK);
        this.mTextPaintForDraw.setStyle(Paint.Style.FILL);

        // This must follow the info paint's setup, because the first GetDesAscent and
        // GetDesDescent calls measure and cache from it; ascent 928 and descent -236 give (928 +
        // 236) / 1000 = 1.164.
        this.mNumPixelScale = (float) (GetDesAscent() - GetDesDescent()) / GetDesUnitsPerEm();
    }

    public int GetDesAscent() {
        if (this.mIntDesAscent == 0) {
            // The ascent is truncated, made positive and offset; an ascent of -928.3 caches 928.
            this.mIntDesAscent = ((int) Math.abs(this.mTextPaintForInfo.getFontMetrics().ascent)) + this.mIntAscentOffset;
        }
        return this.mIntDesAscent;
    }

    public int GetDesDescent() {
        if (this.mIntDesDescent == 0) {
            // The descent is cached as a negative number; 236.7 gives -236.
            this.mIntDesDescent = (-Math.abs((int) this.mTextPaintForInfo.getFontMetrics().descent)) - this.mIntDescentOffset;
        }
        return this.mIntDesDescent;
    }

    public int GetDesLineGap() {
        return 0;
    }

    public int GetDesUnitsPerEm() {
        // The initial 1000 is returned unless the field is zero, in which case it is measured as
        // the info paint's ascent-to-descent height.
        if (this.mIntDesUnitsPerEm == 0) {
            Paint.FontMetrics fontMetrics = this.mTextPaintForInfo.getFontMetrics();
            float height = (-fontMetrics.ascent) + fontMetrics.descent;
            PxLog.Debug("GetDesUnitsPerEm height1:" + height + " height2:" + (fontMetrics.bottom - fontMetrics.top));
            this.mIntDesUnitsPerEm = (int) height;
        }
        return this.mIntDesUnitsPerEm;
    }

    public float GetDesPixelHeightScale(float fontSize) {
        // Converts design units to pixels; a font size of 20 gives 20 / 1000 = 0.02.
        return fontSize / GetDesUnitsPerEm();
    }

    public int addRef(){
        this.mIntUsedRef += 1;
        return this.mIntUsedRef;
    }

    public int decRef(){
        this.mIntUsedRef -= 1;
        return this.mIntUsedRef;
    }

    public int getFontId(){
        return this.mIntFontId;
    }

    public String getFontKey(){
        return this.mStrFontKey;
    }

    /**
     * desPixel is the target pixel height and must be non-zero, since the advance divides by it.
     * With desPixel 24, zero offsets and scale 1.164, the text size is (int)(24 / 1.164) + 1 = 21
     * and intPixelDes is 24. The method reads mIntDesDescent directly and relies on the
     * constructor having cached it.
     */
    public int DesBuildGlyphBitmap(String unicode, int desPixel, PxBitmapGlyphInfo bitmapGlyphInfo) {
        int intPixelFontSize = (int) FixPixelFontSize(((float)desPixel * (mIntDesUnitsPerEm - mIntAscentOffset - mIntDescentOffset)) / mIntDesUnitsPerEm);
        intPixelFontSize += 1;
        int intPixelDes = (desPixel * (mIntDesUnitsPerEm - mIntAscentOffset - mIntDescentOffset)) / mIntDesUnitsPerEm;
        mTextPaintForDraw.setTextSize(intPixelFontSize);
        float fontWidth = (float)Math.ceil(mTextPaintForDraw.measureText(unicode));

        // The left bearing is fixed at 0, so the box starts at x 0.
        bitmapGlyphInfo.mIntLeftSideBearingRate = 0;
        bitmapGlyphInfo.mIntLeftTopX = (bitmapGlyphInfo.mIntLeftSideBearingRate * intPixelDes) / mIntDesUnitsPerEm;
        // The box is intPixelDes tall and ends at the descent below the baseline; descent -236 at
        // 24 px gives a bottom of 236 * 24 / 1000 = 5 and a top of 5 - 24 = -19.
        bitmapGlyphInfo.mIntLeftTopY = -(mIntDesDescent + mIntDescentOffset) * intPixelDes / mIntDesUnitsPerEm - intPixelDes;
        bitmapGlyphInfo.mIntRightBottomX = bitmapGlyphInfo.mIntLeftTopX + (int)fontWidth;
        bitmapGlyphInfo.mIntRightBottomY = -(mIntDesDescent + mIntDescentOffset) * intPixelDes / mIntDesUnitsPerEm;
        // The width plus one pixel is converted back to design units; a width of 12 at 24 px gives
        // 13 * 1000 / 24 = 541.
        bitmapGlyphInfo.mIntAdvance = ((int)fontWidth + 1) * mIntDesUnitsPerEm / desPixel;

        return (int)fontWidth;
    }

    public int DesGlyphKernAdvance(int left, int right) {
        return 0;
    }

    public float FixPixelFontSize(float fontSize)
    {
        // A wanted pixel height of 24 with scale 1.164 gives a text size of 20.6.
        return (fontSize / mNumPixelScale);
    }

    public int DrawTextToCanvas(Canvas canvas, int width, int height, String unicode) {
        int intPixelFontSize = (int) FixPixelFontSize(height);

        mTextPaintForDraw.setTextSize(intPixelFontSize);
        Paint.FontMetrics fontMetrics = mTextPaintForDraw.getFontMetrics();

        // The whole canvas is cleared first so the previous glyph drawn on the shared canvas does
        // not show through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The baseline is placed at height minus descent so the descent ends on the last row.
        canvas.drawText(unicode, 0, height - fontMetrics.descent, mTextPaintForDraw);
        return 0;
    }

}
