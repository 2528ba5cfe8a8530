/*
 * Tests font registration and the bitmap font cache under native graphics. A family added through
 * the manager must change how text measures, and PxFontBitmapMgr must hand out one id per family,
 * weight and style, give glyph metrics, render glyph pixels and release fonts. Before and after
 * each test the manager is shut down, so every test starts it anew.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;

import com.pelronix.embedded.PxEmbeddedMgr;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;
import com.sellerex.squad.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PxFontTest {
    /**
     * All requests use the normal style unless a test asks for italic, which must give a different
     * font.
     */
    private static final EPxFontStyle NORMAL = EPxFontStyle.EPxFontStyleNormal;

    @Before
    @After
    public void setUp() {
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }
    }

    /**
     * Measuring "Wii" at size 100 turns a typeface into one number, so two families can be
     * compared by width.
     */
    private static float width(String family) {
        Paint paint = new Paint();
        paint.setTextSize(100);
        paint.setTypeface(PxCanvasMgr.Ptr().GetFontTypeFace(family, 400, NORMAL));
        return paint.measureText("Wii");
    }

    @Test
    public void anAddedFamilyGivesSharedBitmapFontsWithGlyphsAndPixels() throws Exception {
        Activity game = Start.launch().get();
        PxEmbeddedMgr.StartUp(game, 0);
        PxEmbeddedMgr.AddFontByPath(0, "Clash", "asset://font/Clash_CN.ttf", true);
        // An unknown family and the added one must differ by more than 0.5 in width, which shows
        // the added file is used.
        assertNotEquals(width("Unadded"), width("Clash"), 0.5f);

        PxFontBitmapMgr fonts = PxFontBitmapMgr.Instance();
        int[] metrics = new int[4];
        // The four metrics must fall in the asserted ranges: the first above 500, the second below
        // 0, the third 0 and the fourth 1000.
        int id = fonts.CreateBitmapFont("Clash", 400, NORMAL, metrics);
        assertTrue(id > 0);
        assertTrue(metrics[0] > 500);
        assertTrue(metrics[1] < 0);
        assertEquals(0, metrics[2]);
        assertEquals(1000, metrics[3]);
        int[] again = new int[4];
        // The same family, weight and style give back the same id and metrics; a different weight
        // gives a new id.
        assertEquals(id, fonts.CreateBitmapFont("Clash", 400, NORMAL, again));
        assertEquals(metrics[0], again[0]);
        assertNotEquals(id, fonts.CreateBitmapFont("Clash", 700, NORMAL, again));

        PxBitmapGlyphInfo glyph = new PxBitmapGlyphInfo();
        assertEquals(0, fonts.GetGlyphBitmapFontInfo(id, 'W', glyph, 0, 32));
        int glyphWidth = glyph.mIntRightBottomX - glyph.mIntLeftTopX;
        assertTrue(glyphWidth > 10);
        assertTrue(glyph.mIntLeftTopY < 0 && glyph.mIntRightBottomY > 0);
        // The advance is the glyph width plus one, scaled by 1000 over the size of 32 with integer
        // division: a width of 20 gives 21 * 1000 / 32 = 656.
        assertEquals((glyphWidth + 1) * 1000 / 32, glyph.mIntAdvance);
        int[] pixels = new int[glyphWidth * 32];
        assertEquals(0, fonts.RenderGlyphBitmapFontData(id, 'W', glyphWidth, 32, pixels));
        int inked = 0;
        for (int pixel : pixels) {
            // A pixel counts as inked when its top byte, the alpha, is non-zero.
            inked += pixel >>> 24 > 0 ? 1 : 0;
        }
        assertTrue(inked > 20 && inked < pixels.length);

        // The id was returned by two create calls. After the first destroy, lookups still return
        // 0; only after the second do they return -1.
        assertTrue(fonts.DestroyBitmapFont(id));
        assertEquals(0, fonts.GetGlyphBitmapFontInfo(id, 'W', glyph, 0, 32));
        assertTrue(fonts.DestroyBitmapFont(id));
        assertEquals(-1, fonts.GetGlyphBitmapFontInfo(id, 'W', glyph, 0, 32));
        assertEquals(-1, fonts.RenderGlyphBitmapFontData(id, 'W', 1, 1, new int[1]));
    }

    @Test
    public void weightsAboveOneThousandShareTheOneThousandFont() {
        PxEmbeddedMgr.StartUp(Robolectric.buildActivity(Activity.class).setup().get(), 0);
        PxFontBitmapMgr fonts = PxFontBitmapMgr.Instance();
        int heavy = fonts.CreateBitmapFont("serif", 1000, NORMAL, new int[4]);
        // A weight of 1200 gets the same id as 1000, while an italic request at 1000 gets its own.
        assertEquals(heavy, fonts.CreateBitmapFont("serif", 1200, NORMAL, new int[4]));
        assertNotEquals(heavy, fonts.CreateBitmapFont("serif", 1000, EPxFontStyle.EPxFontStyleItalic, new int[4]));
    }
}
