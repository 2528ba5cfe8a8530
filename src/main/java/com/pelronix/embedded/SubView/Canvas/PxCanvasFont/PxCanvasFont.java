/*
 * Wraps an anti-aliased TextPaint set to a fixed pixel size and reports text width and vertical
 * font metrics from it. The constructor sets the paint's size and typeface and stores the id,
 * name, size, weight and an italic flag. Every metric getter reads the paint's current FontMetrics
 * and truncates to int.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.pelronix.embedded.SubView.EPxFontStyle;

public class PxCanvasFont {
    private TextPaint mFontPaint = new TextPaint();
    private int mFontId;
    private int mFontSize;
    private int mFontWeight = 400;
    private String mFontName;
    private boolean mItalic = false;

    public PxCanvasFont(int nFontId, Typeface typeface, String name, int nSize, int weight, int italic, EPxFontStyle style) {
        this.mFontId = nFontId;
        this.mFontSize = nSize;
        mFontName = name;
        // Every metric getter reads font metrics at this pixel size, so changing the size through
        // GetFontPaint changes all later results.
        this.mFontPaint.setTextSize(nSize);
        this.mFontPaint.setAntiAlias(true);
        this.mFontPaint.setTypeface(typeface);
        this.mFontWeight = weight;
        // Italic is true only for EPxFontStyleItalic.
        this.mItalic = style == EPxFontStyle.EPxFontStyleItalic;
    }

    public float TextWidth(String text) {
        return mFontPaint.measureText(text);
    }

    public int GetFontHeight() {
        Paint.FontMetrics fontMetrics = this.mFontPaint.getFontMetrics();
        // top is negative and bottom positive, so the difference is the full line height; top
        // -20.5 and bottom 5.2 give 25.7, truncated to 25.
        return (int) (fontMetrics.bottom - fontMetrics.top);
    }

    public int GetOffset() {
        Paint.FontMetrics fontMetrics = this.mFontPaint.getFontMetrics();
        // (bottom - top) - bottom reduces to -top, the distance from the line top down to the
        // baseline; top -20.5 gives 20.
        return (int) ((fontMetrics.bottom - fontMetrics.top) - fontMetrics.bottom);
    }

    public int GetFontAscent() {
        Paint.FontMetrics fontMetrics = this.mFontPaint.getFontMetrics();
        return Math.abs((int) fontMetrics.ascent);
    }

    public int GetFontDescent() {
        Paint.FontMetrics fontMetrics = this.mFontPaint.getFontMetrics();
        // Descent is returned as zero or a negative number, the opposite sign to GetFontAscent.
        return -Math.abs((int) fontMetrics.descent);
    }

    public int GetFontXHeight() {
        Paint.FontMetrics fontMetrics = this.mFontPaint.getFontMetrics();
        // This is the ascent-to-descent span, ascent being negative; ascent -18 and descent 5 give
        // 23.
        return (int) (fontMetrics.descent - fontMetrics.ascent);
    }

    public void Clear() {
        // Only the id is reset; the paint, name and size stay in place.
        this.mFontId = 0;
    }

    public boolean GetFontDrawSpaces() {
        return false;
    }

    public String GetFontName() {
        return mFontName;
    }

    public Paint GetFontPaint() {
        return mFontPaint;
    }

    public int GetFontSize() {
        return this.mFontSize;
    }

    public int GetId() {
        return this.mFontId;
    }
}
