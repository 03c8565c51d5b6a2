/*
 * Converts Android bitmaps into forms a monochrome print pipeline can use: grayscale, hard
 * black/white thresholding, error-diffusion dithering, brightness lifting, and scaling, rotating
 * and mirroring. Every helper is static and shares no state. compressBitmap and autoBrightness can
 * return the input object itself. Pixel2Int reads one pixel as a print bit, 1 for dark and 0 for
 * light, and ListByteToBytes flattens a byte list into an array.
 */
package com.mivano.wh_print.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.util.List;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * Weighted luminance; the weights sum to 1.0, so inputs in 0..255 stay in 0..255. For example,
     * pure red (255,0,0) gives (int)76.5 = 76.
     */
    public static int RGB2Gray(int r, int g, int b) {
        return (int) (0.30 * r + 0.59 * g + 0.11 * b);
    }

    /**
     * An empty list yields a one-element array holding 0, not an empty array. A null element
     * throws NullPointerException when it is unboxed.
     */
    public static byte[] ListByteToBytes(List<Byte> listBytes) {
        if (listBytes.isEmpty()) {
            return new byte[]{(byte) 0x00};
        } else {
            byte[] result = new byte[listBytes.size()];
            int iIndex = 0;
            for (Byte item : listBytes) {
                result[iIndex] = item;
                iIndex++;
            }
            return result;
        }
    }

    /**
     * Uses the midpoint 128 as the dark/light threshold.
     */
    public static int Pixel2Int(int x, int y, Bitmap image) {
        return Pixel2Int(x, y, image, 128);
    }

    /**
     * Returns 1 when the pixel's luminance is below level, else 0; coordinates past the right or
     * bottom edge also give 0. Alpha is ignored, so a fully transparent pixel with black RGB
     * counts as dark. Example: 0xFF646464 has R=G=B=100 and luminance about 100, which is below
     * 128, giving 1.
     */
    public static int Pixel2Int(int x, int y, Bitmap image, int level) {
        int bmpWidth = image.getWidth();
        if (x >= bmpWidth) {
            return 0;
        }
        int bmpHeight = image.getHeight();
        if (y >= bmpHeight) {
            return 0;
        }
        int pixel = image.getPixel(x, y);
        int R = ((pixel & 0xff0000) >> 16);
        int G = ((pixel & 0xff00) >> 8);
        int B = (pixel & 0xff);
        int L = RGB2Gray(R, G, B);
        if (L < level) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Adds diffused error to the cell at row x, column y, so x is checked against the height and y
     * against the width. Neighbours outside the image are dropped, so error at the edges is lost.
     */
    private static void SetGrayDitherPixel(float[] gray, int bmpWidth, int bmpHeight, int x, int y, float err) {
        if (x < 0 || x >= bmpHeight || y < 0 || y >= bmpWidth) {
            return;
        }
        gray[x * bmpWidth + y] += err;
    }

    /**
     * Integer variant, where the error is added exactly.
     */
    private static void SetGrayDitherPixel(int[] gray, int bmpWidth, int bmpHeight, int x, int y, int err) {
        if (x < 0 || x >= bmpHeight || y < 0 || y >= bmpWidth) {
            return;
        }
        gray[x * bmpWidth + y] += err;
    }

    /**
     * The float error is added and the sum truncated toward zero when stored. For example, 200 +
     * 12.5 becomes 212 and 100 - 6.875 becomes 93.
     */
    private static void SetGrayDitherPixel(int[] gray, int bmpWidth, int bmpHeight, int x, int y, float err) {
        if (x < 0 || x >= bmpHeight || y < 0 || y >= bmpWidth) {
            return;
        }
        int index = x * bmpWidth + y;
        gray[index] = (int) (gray[index] + err);
    }

    /**
     * 压缩图片
     */
    public static Bitmap compressBitmap(Bitmap src, int dstWidth, int dstHeight) {
        int w = src.getWidth();
        int h = src.getHeight();
        // A zero or negative target size leaves the image alone and returns the same object.
        if (dstWidth <= 0) {
            return src;
        }
        if (dstHeight <= 0) {
            return src;
        }
        /** 计算压缩的比率 */
        float scaleW = (float) dstWidth / w;
        float scaleH = (float) dstHeight / h;
        /** 获取想要缩放的matrix */
        Matrix matrix = new Matrix();
        // The two factors are independent, so the aspect ratio can change: 800x600 to 384x384 uses
        // 0.48 and 0.64.
        matrix.postScale(scaleW, scaleH);
        /** 获取新的bitmap */
        src = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
        return src;
    }

    /**
     * 获取带翻转角度的图片
     */
    public static Bitmap getFlipBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        //水平翻转
        matrix.postScale(-1, 1);
        // The -1 x-scale mirrors left to right; the result keeps the source size, and no filtering
        // is applied.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() ,  bitmap.getHeight() , matrix, false);
    }

    // returns 255 for coordinates outside the bitmap
    private static int getPixel(int x, int y, Bitmap bitmap) {
        // Only the right and bottom edges are checked. Inside the image the full packed ARGB color
        // is returned, so in-range results are not on the 0..255 scale of the edge value.
        if (x >= bitmap.getWidth()) {
            return 255;
        }
        if (y >= bitmap.getHeight()) {
            return 255;
        }
        return bitmap.getPixel(x, y);
    }

    //图片灰度化
    public static Bitmap convertGrayImg(Bitmap bitmap) {
        // RGB_565 stores no alpha and only 5-6-5 bits per channel, so the result loses
        // transparency and some tonal precision. The desaturating filter does the graying while
        // the source is drawn.
        Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(grayBitmap);
        Paint paint = new Paint();
        ColorMatrix cMatrix = new ColorMatrix();
        //设置饱和度，0全灰度
        cMatrix.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cMatrix);
        paint.setColorFilter(f);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return grayBitmap;
    }

    //图片二值化
    public static Bitmap convertGreyImgByBW(Bitmap grayBitmap) {
        int width = grayBitmap.getWidth();
        int height = grayBitmap.getHeight();
        int[] pixels = new int[width * height];
        // Opaque alpha, applied to every output pixel.
        int alpha = 0xFF << 24;
        grayBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];
                int red = ((grey & 0x00FF0000) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x00000000FF);
                // Fully transparent pixels are treated as white; partly transparent ones keep
                // their RGB.
                if ((grey & 0xFF000000 )== 0){
                    red = 255;
                    green = 255;
                    blue = 255;
                }
                // A pixel turns black if any channel is below 128, so (200,100,220), with minimum
                // 100, becomes black.
                int minPixel = Math.min(Math.min(red, green), blue);
                if (minPixel < 128) {
                    grey = alpha | (0x00 << 16) | (0x00 << 8) | 0x00;
                } else {
                    // Shifts bind tighter than |, so this is 0xFFFFFFFF, opaque white.
                    grey = alpha | 0x00FF << 16 | 0x00FF << 8 | 0x00FF;
                }
                pixels[width * i + j] = grey;
            }
        }
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return newBmp;
    }

    /**
     * Thresholds a luminance copy of the image while pushing each pixel's rounding error onto
     * pixels not yet visited. The result is black and white, with a dot density that follows the
     * gray level.
     */
    public static Bitmap convertGreyImgByFloyd(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();

        int[] pixels = new int[width * height];
        img.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] gray = new int[height * width];

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int lPixel = img.getPixel(j, i);

                int lRed = ((lPixel & 0x00FF0000) >> 16);
                int lGreen = ((lPixel & 0x0000FF00) >> 8);
                int lBlue = (lPixel & 0x00000000FF);

                // Transparent pixels get gray 255, so they come out white.
                if ((lPixel & 0xFF000000) == 0) {
                    lRed = 255;
                    lGreen = 255;
                    lBlue = 255;
                }

                gray[i * width + j] = (int) (lRed * 0.3 + lGreen * 0.59 + lBlue * 0.11);
            }
        }
        //begin dithing
        int e;
        // Raster order matters: every neighbour fed below lies to the right in this row or on the
        // next two rows, which are not yet visited.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int g = gray[i * width + j];
                // g is an int, so this means g >= 128. The error is negative for white (g - 255)
                // and positive for black (g).
                if (g > 127.5) {
                    e = g - 255;
                    pixels[i * width + j] = 0xffffffff;
                } else {
                    e = g;
                    pixels[i * width + j] = 0xff000000;
                }
                // e/8
                float err = e / 8.0F;
                // Each of six neighbours gets 1/8 of the error, so 6/8 is diffused and 2/8 is
                // dropped. Example: g=100 goes black with err=12.5, and a right neighbour of 200
                // becomes 212. Accumulated error can push values outside 0..255; the threshold
                // still decides them.
                SetGrayDitherPixel(gray, width, height, i, j + 1, err);
                SetGrayDitherPixel(gray, width, height, i, j + 2, err);

                SetGrayDitherPixel(gray, width, height, i + 1, j - 1, err);
                SetGrayDitherPixel(gray, width, height, i + 1, j, err);
                SetGrayDitherPixel(gray, width, height, i + 1, j + 1, err);

                SetGrayDitherPixel(gray, width, height, i + 2, j, err);
            }
        }
        Bitmap newImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newImg.setPixels(pixels, 0, width, 0, 0, width, height);

        return newImg;
    }

    /**
     * Adds the share bin/bins of error to a and truncates. For example, a=100, error=16, bin=7 and
     * bins=16 give 107.
     */
    private static int bitmapFloyd(float a, float error, int bin, int bins) {
        return (int) (a + (error * bin) / bins);
    }

    //获取旋转的图片
    public static Bitmap getRotateBitmap(Bitmap sourcePic, float degree) {
        Matrix m = new Matrix();
        m.postRotate(degree);
        // This marks the caller's source bitmap as having alpha, a change that lasts beyond this
        // call.
        sourcePic.setHasAlpha(true);
        // createBitmap sizes the result to the rotated bounds, so 90 degrees turns a 384x200 image
        // into 200x384.
        return Bitmap.createBitmap(sourcePic, 0, 0, sourcePic.getWidth(), sourcePic.getHeight(), m, false);
    }

    //获取缩放的图片
    public static Bitmap getScaleBitmap(Bitmap sourcePic, double scale) {
        Matrix m = new Matrix();
        m.postScale((float) scale, (float) scale);
        // Uniform scale with no filtering; 0.5 turns 768x400 into 384x200.
        return Bitmap.createBitmap(sourcePic, 0, 0, sourcePic.getWidth(), sourcePic.getHeight(), m, false);
    }

    /**
     * Multiplies each RGB channel by 1 + i/255, brightening for positive i and darkening for
     * negative i, then clamps to 0..255. Alpha is kept, and the source is untouched because writes
     * go to a mutable ARGB_8888 copy.
     */
    public static Bitmap lineGrey(Bitmap img, int i) {
        int width = img.getWidth();
        int height = img.getHeight();
        Bitmap bit2 = img.copy(Bitmap.Config.ARGB_8888, true);
        float m1 = i * 1.0f / 255;
        for (int j = 0; j < width; j++) {
            for (int k = 0; k < height; k++) {
                int pixColor = img.getPixel(j, k);
                int pixA = pixColor & 0xFF000000;
                int pixR = 0x00FF0000 & pixColor;
                pixR = pixR >> 16;
                int pixG = 0x0000FF00 & pixColor;
                pixG = pixG >> 8;
                int pixB = 0x000000FF & pixColor;
                // Pixels with every channel at 240 or above are left as they are. Example: i=64
                // gives a factor of about 1.251, so red 100 becomes 125.
                if (pixR < 240 || pixG < 240 || pixB < 240) {
                    pixR = (int) (pixR * 1.0 * (1 + m1));
                    pixG = (int) (pixG * 1.0 * (1 + m1));
                    pixB = (int) (pixB * 1.0 * (1 + m1));
                }
                if (pixR < 0) {
                    pixR = 0;
                }
                if (pixR > 255) {
                    pixR = 255;
                }

                if (pixG < 0) {
                    pixG = 0;
                }
                if (pixG > 255) {
                    pixG = 255;
                }

                if (pixB < 0) {
                    pixB = 0;
                }
                if (pixB > 255) {
                    pixB = 255;
                }

                bit2.setPixel(j, k, pixA | (pixR << 16) | (pixG << 8) | pixB);
            }
        }
        return bit2;
    }

    //图片亮度自适应(公式方式)
    public static Bitmap autoBrightness(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();
        double temp = 0;
        double temp1 = 0;
        double temp2 = 0;
        // Sums the log of each channel so that exp(sum/size) below is the geometric mean. A
        // channel value of 0 gives log 0 = negative infinity, which makes that channel's mean 0.
        for (int j = 0; j < width; j++) {
            for (int k = 0; k < height; k++) {
                int pixColor = img.getPixel(j, k);
                int pixR = 0x00FF0000 & pixColor;
                pixR = pixR >> 16;
                int pixG = 0x0000FF00 & pixColor;
                pixG = pixG >> 8;
                int pixB = 0x000000FF & pixColor;
                temp = temp + Math.log(pixR);
                temp1 = temp1 + Math.log(pixG);
                temp2 = temp2 + Math.log(pixB);
            }
        }

        double size = width * height;
        temp = Math.exp(temp / size);
        temp1 = Math.exp(temp1 / size);
        temp2 = Math.exp(temp2 / size);
        // Averages the three means, each reduced by 1.
        temp = (temp - 1 + temp1 - 1 + temp2 - 1) / 3;

        Log.i(TAG, "autoBrightness: 平均亮度为:" + temp);
        // Above 90 the same bitmap object is returned. Otherwise it is brightened by 128 minus the
        // average; for example, 60 gives lineGrey(img, 68), a factor of about 1.267.
        if (temp > 90) {
            return img;
        } else {
            img = lineGrey(img, (int) (128 - temp));
            return img;
        }
    }
}
