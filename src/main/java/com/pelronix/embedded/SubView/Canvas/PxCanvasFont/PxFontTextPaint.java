/*
 * Wraps a TextPaint supplied by the caller, sets its size and anti-aliasing, and answers width and
 * vertical metric queries from it. The id and size are stored alongside for lookup. Every query
 * logs an error and returns 1 when the paint is null, rather than failing.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Paint;
import android.text.TextPaint;

import com.pelronix.embedded.PxLog;

public class PxFontTextPaint {
    /**
     * The constructor always replaces this initial paint with its argument.
     */
    private TextPaint mTextPaint = new TextPaint();
    private int mIntFontId = -1;
    private int mIntFontSize = 16;

    public PxFontTextPaint(TextPaint textPaint, int id, int nSize) {
        this.mTextPaint = textPaint;
        if (this.mTextPaint == null) {
            PxLog.Error("PxFontTextPaint textPaint null");
        } else {
            // This changes the caller's own TextPaint, so any other user of that object sees the
            // new size.
            this.mTextPaint.setTextSize(nSize);
            this.mTextPaint.setAntiAlias(true);
        }
        this.mIntFontId = id;
        this.mIntFontSize = nSize;
    }

    public float textWidth(String str) {
        if (this.mTextPaint != null) {
            return this.mTextPaint.measureText(str);
        }
        PxLog.Error("textWidth mTextPaint null");
        // On a null paint the fallback is 1 rather than 0.
        return 1;
    }

    public int getFontHeight() {
        if (this.mTextPaint == null) {
            PxLog.Error("getFontHeight mTextPaint null");
            return 1;
        }
        Paint.FontMetrics fontMetrics = this.mTextPaint.getFontMetrics();
        // bottom - top is the full line height.
        return (int) (fontMetrics.bottom - fontMetrics.top);
    }

    public int getOffset() {
        if (this.mTextPaint == null) {
            PxLog.Error("getOffset mTextPaint null");
            return 1;
        }
        Paint.FontMetrics fontMetrics = this.mTextPaint.getFontMetrics();
        // This reduces to -top, the distance from the line top to the baseline.
        return (int) ((fontMetrics.bottom - fontMetrics.top) - fontMetrics.bottom);
    }

    public int getFontAscent() {
        if (this.mTextPaint == null) {
            PxLog.Error("getFontAscent mTextPaint null");
            return 1;
        }
        Paint.FontMetrics fontMetrics = this.mTextPaint.getFontMetrics();
        return Math.abs((int) fontMetrics.ascent);
    }

    public int getFontDescent() {
        if (this.mTextPaint != null) {
            Paint.FontMetrics fontMetrics = this.mTextPaint.getFontMetrics();
            // The descent is returned with the sign FontMetrics gives it, normally positive.
            return (int) fontMetrics.descent;
        }
        PxLog.Error("GetFontDescent mTextPaint null");
        return 1;
    }

    public int getFontXHeight() {
        if (this.mTextPaint == null) {
            PxLog.Error("GetFontDescent mTextPaint null");
            return 1;
        }
        Paint.FontMetrics fontMetrics = this.mTextPaint.getFontMetrics();
        // The ascent-to-descent span, ascent being negative.
        return (int) (fontMetrics.descent - fontMetrics.ascent);
    }

    public boolean beSupportDrawSpaces() {
        return false;
    }

    public int getFontId() {
        return this.mIntFontId;
    }

    public int getFontSize() {
        return this.mIntFontSize;
    }

    public TextPaint getTextPaint() {
        return this.mTextPaint;
    }
}
