/*
 * Converts between Base64 text and Android Bitmap objects with independent static helpers that
 * share no state. Decoding turns the Base64 text into bytes and runs them through BitmapFactory.
 * Encoding compresses a bitmap to JPEG or PNG in an in-memory stream, then Base64-encodes the
 * bytes with the DEFAULT flag.
 */
package com.mivano.wh_print.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64BitmapUtil {
    /**
     * Returns null for null or empty input without decoding. Malformed Base64 makes Base64.decode
     * throw IllegalArgumentException, and bytes that are not a supported image make
     * decodeByteArray return null.
     */
    public static Bitmap base642Bitmap(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        byte[] decode = Base64.decode(str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    /**
     * Same decode as base642Bitmap but with no null or empty guard, so the input goes straight to
     * Base64.decode.
     */
    public static Bitmap base64ToBitmap(String base64String) {
        byte[] decode = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    /**
     * Returns null for a null bitmap or when an IOException is caught, and a null compressFormat
     * falls back to JPEG. quality goes to Bitmap.compress, which ignores it for PNG.
     */
    public static String bitmap2Base64(Bitmap bitmap, int quality, Bitmap.CompressFormat compressFormat) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        String str = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            if (compressFormat == null) {
                compressFormat = Bitmap.CompressFormat.JPEG;
            }
            bitmap.compress(compressFormat, quality, byteArrayOutputStream);
            byteArrayOutputStream.flush();
            // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray on the next
            // line still returns the compressed bytes. The DEFAULT flag wraps the Base64 output
            // with line breaks.
            byteArrayOutputStream.close();
            str = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Repeats flush and close after the try block; both do nothing on a byte array stream,
            // so the second call is harmless.
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    /**
     * Always JPEG at quality 100, and JPEG has no alpha channel, so transparency is not kept. A
     * null bitmap gives null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * PNG variant of bitmapToBase64: lossless and alpha-preserving, and the quality of 100 has no
     * effect for PNG.
     */
    public static String bitmapToBase64Png(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
