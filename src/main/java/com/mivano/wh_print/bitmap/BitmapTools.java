/*
 * Turns a Bitmap into ESC/POS GS v 0 raster commands for a printer. The public DZPrintBitmap
 * overloads read settings from DZConfigure.instance() and go through DZPrintBitmapBase. That
 * method rotates the image, scales it to the target width, adjusts grey by print level and
 * converts it to black-and-white or dithered form. buildPrintCommands then slices the result into
 * byte arrays. Two other helpers expose just the colour conversion or the grey conversion.
 */
package com.mivano.wh_print.bitmap;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapTools {
    private static String TAG = "BitmapTools";

    // Builds GS v 0 raster commands, sent in chunks of at most bitMapHeight rows
    private static List<byte[]> buildPrintCommands(Bitmap bitmap, int bitMapHeight) {
        // The result is a zero-filled leading block followed by one command per horizontal band of
        // at most bitMapHeight rows, kept in send order.
        List<byte[]> array = new ArrayList<>();
        int imageWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        // Rounds row width up to whole bytes of 8 pixels: 384 px gives 48 bytes, and 383 px also
        // gives 48 with the last bit as padding.
        int widthBytes = (imageWidth + 7) / 8;

        //send init data
        if (bitMapHeight > imgHeight) bitMapHeight = imgHeight;
        {
            // The first entry is bitMapHeight times widthBytes zero bytes with no command prefix;
            // for example, 100 rows of 48 bytes gives 4800 zeros.
            List<Byte> sendHeaderArray = new ArrayList<>();
            for (int ii = 0; ii < bitMapHeight; ii++) {
                for (int jj = 0; jj < widthBytes; jj++) {
                    sendHeaderArray.add((byte) 0x00);
                }
            }
            array.add(BitmapUtil.ListByteToBytes(sendHeaderArray));
        }

        for (int startHeight = 0; startHeight < imgHeight; startHeight += bitMapHeight) {
            List<Byte> sendArray = new ArrayList<>();
            // Shrinks the last band to the rows left. With 250 rows and bands of 100, bands start
            // at 0, 100 and 200, and the last one is 50 rows high.
            if(startHeight + bitMapHeight >= imgHeight) {
                bitMapHeight = imgHeight - startHeight;
            }
            // GS v 0 with mode 0, then width in bytes and height in rows, each as low byte then
            // high byte.
            sendArray.add((byte) 0x1D);
            sendArray.add((byte) 0x76);
            sendArray.add((byte) 0x30);
            sendArray.add((byte) 0x00);
            sendArray.add((byte) (widthBytes % 256));
            sendArray.add((byte) (widthBytes / 256));
            sendArray.add((byte) (bitMapHeight % 256));
            sendArray.add((byte) (bitMapHeight / 256));
            for (int i = 0; i < bitMapHeight; ++i) {
                for (int j = 0; j < widthBytes; ++j) {
                    byte b = 0;
                    for (int offset = 0; offset < 8; ++offset) {
                        final int px = j * 8 + offset;
                        final int py = i + startHeight;
                        // Padding pixels past the right edge count as -1, which is opaque white
                        // (0xFFFFFFFF).
                        int color = (px < imageWidth && py < imgHeight) ? bitmap.getPixel(px, py) : -1;
                        // Only exact opaque white gives a 0 bit, and every other colour sets the
                        // bit. The shift binds as 1 << (7 - offset), so the leftmost pixel of each
                        // group lands in the most significant bit.
                        b = (byte) (b | (((color == -1) ? 0 : 1) << 7 - offset));
                    }
                    sendArray.add(b);
                }
            }
            array.add(BitmapUtil.ListByteToBytes(sendArray));
        }
        return array;
    }

    /**
     * Uses the current DZConfigure width, image type, command and band height.
     */
    public static List<byte[]> DZPrintBitmap(Bitmap bitmap) {
        return DZPrintBitmap(bitmap, DZConfigure.instance().getMaxBitmapWidth(), DZConfigure.instance().getImageType(), DZConfigure.instance().getBitmapCommand(), DZConfigure.instance().getBitmapSendHeight());
    }


    /**
     * A null bitmap or a non-positive maxWidth yields a single entry of plain text bytes instead
     * of raster commands. A null imageType throws NullPointerException at the switch.
     */
    private static List<byte[]> DZPrintBitmapBase(Bitmap bitmap, int maxWidth, DZState.DZImageType imageType, DZState.DZBitmapCommand bitmapCommand, int sendHeightDefault, boolean isSig) {
        List<byte[]> list = new ArrayList<>();
        float rotation = DZConfigure.instance().getBitmapRotate();


        if (bitmap == null) {
            list.add("bitmap is null or bitmap width < 8\n".getBytes());
            return list;
        }
        if (maxWidth <= 0) {
            list.add("bitmap width < 0\n".getBytes());
            return list;
        }
        // Only positive angles rotate, and the width and height read next come from the rotated
        // bitmap.
        if(rotation > 0) bitmap = BitmapUtil.getRotateBitmap(bitmap,rotation);

        int bmpRealWidth = bitmap.getWidth();
        int bmpRealHeight = bitmap.getHeight();
        int printLevel = DZConfigure.instance().getPrintLevel();

        if (bmpRealWidth != maxWidth) {
            // Scales to maxWidth and keeps the aspect ratio: a 288x100 bitmap with maxWidth 576
            // becomes 576x200, with the height truncated to int.
            bitmap = BitmapUtil.compressBitmap(bitmap, maxWidth, (int) (bmpRealHeight * ((double) maxWidth / bmpRealWidth)));
        }
        if (printLevel != 3) {
            // Level 3 leaves the image unchanged. Other levels pass -(printLevel - 3) * 5, so
            // level 5 gives -10 and level 1 gives 10.
            bitmap = BitmapUtil.lineGrey(bitmap, -(printLevel - 3) * 5);
        }
        Bitmap newBitmap = bitmap;
        // Type_Dither goes through the Floyd conversion, and every other image type goes through
        // the BW conversion.
        switch (imageType) {
            case Type_Dither:
                newBitmap = BitmapUtil.convertGreyImgByFloyd(bitmap);
                break;
            default:
                newBitmap = BitmapUtil.convertGreyImgByBW(bitmap);
                break;
        }

        return buildPrintCommands(newBitmap, sendHeightDefault);
    }

    /**
     * Applies only the colour conversion of DZPrintBitmapBase, with no rotation, scaling or level
     * change. A null bitmap comes back as null.
     */
    public static Bitmap DZPrintBitmapGetDither(Bitmap bitmap, DZState.DZImageType imageType) {
        if (bitmap == null) {
            return bitmap;
        }
        Bitmap newBitmap = bitmap;
        switch (imageType) {
            case Type_Dither:
                newBitmap = BitmapUtil.convertGreyImgByFloyd(bitmap);
                break;
            default:
                newBitmap = BitmapUtil.convertGreyImgByBW(bitmap);
                break;
        }
        return newBitmap;

    }

    public static Bitmap DZPrintBitmapGetGray(Bitmap bitmap) {
        if (bitmap == null) {
            return bitmap;
        }
        return BitmapUtil.convertGrayImg(bitmap);
    }


    /**
     * Concatenates each bitmap's chunks in list order and rereads DZConfigure for each bitmap. A
     * null element adds its error text entry inline.
     */
    public static List<byte[]> DZPrintBitmap(List<Bitmap> array) {
        List<byte[]> newArray = new ArrayList<>();
        for (Bitmap bitmap : array) {
            List<byte[]> bitmapArr = DZPrintBitmap(bitmap, DZConfigure.instance().getMaxBitmapWidth(), DZConfigure.instance().getImageType(), DZConfigure.instance().getBitmapCommand(), DZConfigure.instance().getBitmapSendHeight());
            newArray.addAll(bitmapArr);
        }
        return newArray;
    }

    /**
     * Passes true as the last argument of DZPrintBitmapBase.
     */
    public static List<byte[]> DZPrintBitmap(Bitmap bitmap, int maxWidth, final DZState.DZImageType imageType, final DZState.DZBitmapCommand bitmapCommand, final int sendHeightDefault) {
        return DZPrintBitmapBase(bitmap, maxWidth, imageType, bitmapCommand, sendHeightDefault, true);
    }

}
