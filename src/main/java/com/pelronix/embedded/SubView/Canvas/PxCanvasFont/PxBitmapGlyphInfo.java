package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

/**
 * One glyph's box in pixels (y grows downward) and its advance in design units, as
 * PxFontBitmap.DesBuildGlyphBitmap fills it.
 */
public class PxBitmapGlyphInfo {
    public int mIntLeftSideBearingRate = 0;
    public int mIntLeftTopX = 0;
    public int mIntLeftTopY = 0;
    public int mIntRightBottomX = 0;
    public int mIntRightBottomY = 0;
    public int mIntAdvance = 0;
}
