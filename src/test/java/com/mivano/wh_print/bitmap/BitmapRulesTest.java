/*
 * Pins the bitmap rules using tiny Robolectric bitmaps built pixel by pixel. It covers how
 * DZPrintBitmap packs pixels into GS v 0 raster chunks and what it returns when there is nothing
 * to print. It also covers the black and white and lineGrey conversions in BitmapUtil.
 */
package com.mivano.wh_print.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapRulesTest {

    /**
     * Pixels are given row by row with a stride equal to the width, so colors must hold width ×
     * height values.
     */
    private static Bitmap bitmap(int width, int height, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Test
    public void rasterPadsRowsAndSendsChunks() {
        int w = Color.WHITE;
        int k = Color.BLACK;
        Bitmap image = bitmap(10, 4,
                k, w, w, w, w, w, w, w, w, k,
                w, Color.rgb(100, 100, 100), w, w, w, w, w, w, w, w,
                w, w, Color.TRANSPARENT, w, w, w, w, w, w, w,
                w, w, w, w, w, w, w, w, w, Color.rgb(200, 200, 200));
        // Width 10 packs into 2 bytes per row, with the left pixel in bit 0x80. Row 0 has black at
        // x0 and x9, giving 80 40. Grey 100 at x1 in row 1 counts as black, giving 40 00. The
        // transparent pixel and grey 200 count as white. With 3 rows per chunk the 4 rows split as
        // 3 + 1, after a first element of 6 zero bytes that forms a blank 3-row block.
        List<byte[]> raster = BitmapTools.DZPrintBitmap(image, 10, DZState.DZImageType.Type_BlackWhite, DZState.DZBitmapCommand.DZ_COMM_1D76, 3);
        assertEquals(3, raster.size());
        assertArrayEquals(new byte[6], raster.get(0));
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 3, 0, (byte) 0x80, 0x40, 0x40, 0, 0, 0}, raster.get(1));
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0, 0}, raster.get(2));
    }

    @Test
    public void nothingToPrintGivesAText() {
        // Both failures come back as a one-element text instead of raster bytes. A width of 0
        // gives the "width < 0" text.
        assertArrayEquals("bitmap is null or bitmap width < 8\n".getBytes(),
                BitmapTools.DZPrintBitmap(null, 384, DZState.DZImageType.Type_Dither, DZState.DZBitmapCommand.DZ_COMM_1D76, 3).get(0));
        assertArrayEquals("bitmap width < 0\n".getBytes(),
                BitmapTools.DZPrintBitmap(bitmap(1, 1, Color.BLACK), 0, DZState.DZImageType.Type_Dither, DZState.DZBitmapCommand.DZ_COMM_1D76, 3).get(0));
    }

    @Test
    public void blackAndWhiteThresholdAndTransparency() {
        Bitmap bw = BitmapUtil.convertGreyImgByBW(bitmap(4, 1,
                Color.rgb(200, 100, 200), Color.rgb(128, 128, 128), Color.TRANSPARENT, Color.argb(128, 0, 0, 0)));
        // Grey 128 turns white while 200,100,200 turns black. A fully transparent pixel turns
        // white, and half-transparent black stays black.
        assertEquals(Color.BLACK, bw.getPixel(0, 0));
        assertEquals(Color.WHITE, bw.getPixel(1, 0));
        assertEquals(Color.WHITE, bw.getPixel(2, 0));
        assertEquals(Color.BLACK, bw.getPixel(3, 0));
    }

    @Test
    public void lineGreyScalesChannelsBelow240() {
        Bitmap grey = BitmapUtil.lineGrey(bitmap(3, 1, Color.rgb(100, 100, 100), Color.rgb(250, 245, 240), Color.rgb(250, 200, 250)), 64);
        // Expected values match each channel × (1 + 64/255), clamped to 255, for pixels with any
        // channel below 240: 100 → 125, 200 → 250 and 250 → 255. The pixel 250,245,240 stays as it
        // is. A factor of -255 takes 100 to 0.
        assertEquals(Color.rgb(125, 125, 125), grey.getPixel(0, 0));
        assertEquals(Color.rgb(250, 245, 240), grey.getPixel(1, 0));
        assertEquals(Color.rgb(255, 250, 255), grey.getPixel(2, 0));
        assertEquals(Color.rgb(0, 0, 0), BitmapUtil.lineGrey(bitmap(1, 1, Color.rgb(100, 100, 100)), -255).getPixel(0, 0));
    }
}
