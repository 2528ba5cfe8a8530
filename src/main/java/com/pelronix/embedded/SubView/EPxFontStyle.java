/*
 * Normal or italic; PxCanvasMgr.GetFontTypeFace maps italic to Typeface.ITALIC, otherwise NORMAL.
 */
package com.pelronix.embedded.SubView;

public enum EPxFontStyle {
    EPxFontStyleNormal,
    EPxFontStyleItalic
}
