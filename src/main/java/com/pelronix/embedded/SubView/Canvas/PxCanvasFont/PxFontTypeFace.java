/*
 * Pairs a resolved Typeface with its family, custom family, weight, style and a key string.
 * MakePxFontKey builds keys of the form family-weight-style and is also used by PxFontBitmap and
 * PxFontBitmapMgr, so font entries match only when built through it.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Typeface;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;

public class PxFontTypeFace {
    private String mStrFontFamily;
    private String mStrCustomFontFamily;
    private Typeface mTypeface;
    private EPxFontStyle mEmPxFontStyle;
    private int mIntWeight;
    private String mStrFontKey;

    static public String MakePxFontKey(String strFontFamily, int intWeight, EPxFontStyle enFontStyle)
    {
        // Clamping happens only when custom typefaces are supported; otherwise the weight goes in
        // unchanged, so -5 gives "Sans--5-" followed by the style.
        if (PxCanvasMgr.SupportCustomTypeFace()) {
            if (intWeight > 1000) {
                PxLog.Warn("PxCanvasFont nWeight more 1000, to 1000");
                intWeight = 1000;
            } else if (intWeight < 0) {
                PxLog.Warn("PxCanvasFont nWeight less 0, to 100");
                intWeight = 100;
            }
        }

        // "Sans" at weight 1200 with clamping gives "Sans-1000-" followed by the style's toString.
        return strFontFamily + "-" + intWeight + "-" + enFontStyle.toString();
    }

    public PxFontTypeFace(Typeface typeface, String strFontFamily, String strCustomFontFamily, int iCustomWeight, EPxFontStyle enEmPxFontStyle) {
        this.mTypeface = typeface;
        this.mStrFontFamily = strFontFamily;
        this.mStrCustomFontFamily = strCustomFontFamily;
        // An empty custom family falls back to the plain family; a null one throws
        // NullPointerException here.
        if (strCustomFontFamily.isEmpty())
            this.mStrCustomFontFamily = strFontFamily;
        this.mIntWeight = iCustomWeight;
        this.mEmPxFontStyle = enEmPxFontStyle;
        // The key uses the custom family and the clamped weight, while mIntWeight keeps the
        // unclamped weight.
        this.mStrFontKey = PxFontTypeFace.MakePxFontKey(this.mStrCustomFontFamily, iCustomWeight, enEmPxFontStyle);
    }

    public String getCustomFontFamily() {
        return mStrCustomFontFamily;
    }

    public String getFontFamily() {
        return mStrFontFamily;
    }

    public String getFontKey() {
        return mStrFontKey;
    }

    public EPxFontStyle getPxFontStyle() {
        return mEmPxFontStyle;
    }

    public Typeface getTypeFace() {
        return mTypeface;
    }

    public int getWeight() {
        return mIntWeight;
    }
}
