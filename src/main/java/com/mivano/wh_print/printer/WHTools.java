/*
 * Static helpers for the printer code: stream and asset reading, hex and byte conversions,
 * trailing-space trimming, zero padding, date formatting and packing four bytes into a long.
 * bytesToHexString writes two lowercase digits per byte, and hexStr2bytes and hexStringToString
 * parse such pairs back after removing spaces.
 */
package com.mivano.wh_print.printer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WHTools {

    static final int BUFFER_SIZE = 4096 * 10;

    /**
     * Copies in 40960-byte chunks until read returns -1; the stream is not closed here, so the
     * caller still owns it.
     */
    public static byte[] InputStreamTOByte(InputStream in) throws IOException {


        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1)
            outStream.write(data, 0, count);

        return outStream.toByteArray();
    }

    //去掉末尾空格
    public static String StringTrim(String strInfo) {
        // Strips only trailing ' ' chars, not tabs or leading spaces: "ab  " gives "ab" and "   "
        // gives "". Null input throws.
        String sRet = strInfo;
        if (sRet.length() > 0) {
            int nEndLen = sRet.length();
            char[] chNumber = sRet.toCharArray();
            while (nEndLen > 0) {
                if (chNumber[nEndLen - 1] == ' ') {
                    nEndLen--;
                } else
                    break;
            }
            if (nEndLen < sRet.length()) {
                sRet = TextUtils.substring(sRet, 0, nEndLen);
            }
        }
        return sRet;
    }

    /**
     * Left-pads with '0' up to len, e.g. ("7", 3) gives "007"; a string already len long or longer
     * is returned unchanged.
     */
    public static String addZeroForStr(String str, int len) {
        String sRet = str;
        String sZero = "0";

        int nStrLen = sRet.length();
        if (nStrLen < len) {
            for (int i = nStrLen; i < len; i++) {
                StringBuffer sb = new StringBuffer();
                sb.append(sZero).append(sRet);
                sRet = sb.toString();
            }
        }

        return sRet;
    }

    /**
     * Converts the first len bytes, so len must not exceed src.length; e.g. {0x0A, (byte) 0xFF}
     * gives "0aff". Null or empty src returns null.
     */
    public static String bytesToHexString(byte[] src, int len) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src != null && src.length > 0) {
            for (int i = 0; i < len; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 校验HexString是否合法
     *
     * @return 合法返回true
     */
    public static boolean checkedHexString(String src) {
        // Accepts any string whose length is even after spaces are removed and whose chars are all
        // hex digits.
        src = src.trim().replace(" ", "");

        if (src.length() % 2 != 0) {
            return false;
        }

        char[] hexs = src.toCharArray();
        int iHexCount = hexs.length;
        if (iHexCount % 2 != 0) {
            return false;
        }

        for (char hex : hexs) {
            if (Character.digit(hex, 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null if the package lookup fails; the exception is only printed.
     */
    public static String getAppVersionName(Context ctx) {
        String versionName = null;
        PackageInfo pi = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getDateTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String datetime = sdf.format(date);
        return datetime;
    }

    /**
     * Ends with a space and puts ": " before the milliseconds, e.g. "09:05:03: 042 ".
     */
    public static String getTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(
                "HH:mm:ss: SSS ", Locale.getDefault());
        String datetime = sdf.format(date);
        return datetime;
    }

    /**
     * Null, empty or invalid input yields the two bytes 0xFF 0xFF; valid input is read two chars
     * per byte after removing spaces, e.g. "0A 1b" gives {0x0A, 0x1B}.
     */
    public static byte[] hexStr2bytes(String hexStr) {
        if (hexStr == null) {
            return new byte[]{(byte) 0xff, (byte) 0xff};
        }

        if (hexStr.length()<1){
            return new byte[]{(byte) 0xff, (byte) 0xff};
        }

        if (!checkedHexString(hexStr)) {
            return new byte[]{(byte) 0xff, (byte) 0xff};
        }

        hexStr = hexStr.trim().replace(" ", "");
        if (hexStr.length() % 2 != 0) {
            hexStr += "0";
        }

        char[] hexs = hexStr.toCharArray();
        int iHexCount = hexs.length;
        iHexCount /= 2;
        byte[] szData = new byte[iHexCount];
        for (int i = 0; i < iHexCount; i++) {
            int h2 = i * 2;
            szData[i] = (byte) (Integer.parseInt(String.valueOf(new char[]{hexs[h2], hexs[h2 + 1]}), 16));
        }
        return szData;
    }

    /**
     * Uses GBK as the encoding.
     */
    public static String hexStringToString(String s) {
        return hexStringToString(s, "GBK");


    }


    /**
     * Returns null for a null list; a null element throws when unboxed.
     */
    public static byte[] listToByte(List<Byte> bList) {
        byte[] bRet = null;
        if (bList == null || bList.size() < 0) {
            return bRet;
        }

        bRet = new byte[bList.size()];
        int i = 0;
        for (Byte bytes : bList) {
            bRet[i] = bytes;
            i++;
        }
        return bRet;
    }

    public static byte[] loadAssetsFile(Context context, String fileName) {
        AssetManager assetManager = context.getResources().getAssets();
        // Stays the one-byte array {10} if the asset cannot be opened or read; try-with-resources
        // closes the stream either way.
        byte[] readData = {10};
        try (InputStream inputStream = assetManager.open(fileName)) {
            readData = WHTools.InputStreamTOByte(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return readData;
    }

    /**
     * Hex字符串转String
     *
     * @param s   要转
     * @param enc 编码格式，默认为GBK
     * @return 输出字符串
     */
    public static String hexStringToString(String s, String enc) {
        // Null or empty input returns null.
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.replace(" ", "");

        // Holds length / 2 bytes, so an odd last hex char is dropped, e.g. "414" decodes only
        // "41".
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                // An unparseable pair is printed and leaves that byte 0; the loop goes on.
                bytes[i] = (byte) (0xff & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If enc is unsupported, s is returned as the space-stripped hex.
            s = new String(bytes, enc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Same conversion as the two-argument overload over the whole array; null or empty input
     * returns null.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        int len = src.length;
        for (int i = 0; i < len; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Packs four bytes big-endian into the low 32 bits of a non-negative long; the 0xFF masks stop
     * sign extension, so 0x12, 0x34, 0x56, 0x78 give 0x12345678 and b3 = (byte) 0x80 alone gives
     * 0x80000000, not a negative value.
     */
    public static long combineBytesToLong(byte b3, byte b2, byte b1, byte b0) {
        return ((long) (b3 & 0xFF) << 24) | ((long) (b2 & 0xFF) << 16) | ((long) (b1 & 0xFF) << 8) | ((long) (b0 & 0xFF));
    }
}
