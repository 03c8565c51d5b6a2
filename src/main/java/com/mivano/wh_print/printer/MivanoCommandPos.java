/*
 * Builds printer command byte arrays without sending them: each static method writes a fixed
 * command prefix followed by its parameter bytes, cast to byte so only the low eight bits of an
 * int reach the printer. Methods that take a charset fall back to GBK when an overload omits it,
 * and two builders use the platform default charset instead. Content length is written before the
 * content, either as one byte or as a low byte then a high byte. Several builders answer a failed
 * encoding or empty input with a lone 0x0A or a fixed short payload instead of throwing, and
 * longer sequences are gathered through CommandData.
 */
package com.mivano.wh_print.printer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MivanoCommandPos {
    /**
     * Charset for every overload without a charset parameter; PrintBarCode_1D6B and
     * PlayVoiceRMB_1F13 do not use it.
     */
    private static String strDefaultEncoding = "GBK";

    public static byte[] PrinterInit_1B40() {
        return new byte[]{0x1B, 0x40};
    }

    public static byte[] PrintAndFeedLine_0A() {
        return new byte[]{0x0A};
    }

    public static byte[] PrintAndFeedPaper_1B4A(int nValue) {
        // Up to 255 fits the single count byte, so one three-byte command is enough; a negative
        // value also lands here and is cast as it stands.
        if (nValue <= 255) return new byte[]{0x1B, 0x4A, (byte) nValue};
        CommandData cmd = new CommandData();
        byte[] mCmd = new byte[]{0x1B, 0x4A, 0x18};
        // Larger amounts become several commands of at most 255 each, reusing mCmd and changing
        // only its count byte: 600 gives counts 255, 255 and 90, nine bytes in all.
        while (nValue > 0) {
            int um = Math.min(0xFF, nValue);
            nValue -= um;
            mCmd[2] = (byte) um;
            cmd.addData(mCmd);
        }
        return cmd.getData();
    }

    public static byte[] SetDoubleQrRightString_1F9D(String data) {
        return SetDoubleQrRightString_1F9D(data, strDefaultEncoding);
    }
    public static byte[] SetCutter_1D56(int cutType, int value) {
        // Types 0 and 1 take no extra value, 0x42 adds value as a fourth byte, and any other type
        // falls back to type 1.
        if (cutType == 0 || cutType == 1) return new byte[]{0x1D, 0x56, (byte) cutType};
        if (cutType == 0x42) return new byte[]{0x1D, 0x56, 0x42, (byte) value};
        else return new byte[]{0x1D, 0x56, 0x01};
    }

    public static byte[] SetAsciiMode_1C2E() {
        return new byte[]{0x1C, 0x2E};
    }

    public static byte[] SetChineseMode_1C26() {
        return new byte[]{0x1C, 0x26};
    }

    public static byte[] PrintAndFeedLine_1B64(int nValue) {
        return new byte[]{0x1B, 0x64, (byte) nValue};
    }

    public static byte[] SetPrintAreaWidth_1D57(int nValue) {
        // Width as two bytes, low then high: 576 gives 0x40 then 0x02.
        return new byte[]{0x1D, 0x57, (byte) (nValue % 256), (byte) (nValue / 256)};
    }

    public static byte[] SelectCodePage_1B74(int codetype) {
        return new byte[]{0x1B, 0x74, (byte) codetype};
    }

    public static byte[] SelectPrintMode_1B21(int mode) {
        return new byte[]{0x1B, 0x21, (byte) mode};
    }

    public static byte[] SetCharRightSpacing_1B20(int nValue) {
        return new byte[]{0x1B, 0x20, (byte) nValue};
    }

    public static byte[] QueryState_1004(int queryType) {
        return new byte[]{0x10, 0x04, (byte) queryType};
    }

    public static byte[] SetBarcodeHeight_1D68(int nValue) {
        return new byte[]{0x1D, 0x68, (byte) nValue};
    }

    public static byte[] SetBarcodeWidth_1D77(int nValue) {
        return new byte[]{0x1D, 0x77, (byte) nValue};
    }

    public static byte[] SetBarcodeHriPos_1D48(int nValue) {
        return new byte[]{0x1D, 0x48, (byte) nValue};
    }

    public static byte[] SetBlackOrWhiteMode_1B42(int nValue) {
        return new byte[]{0x1B, 0x42, (byte) nValue};
    }

    public static byte[] SetUpsideOrDownMode_1B7B(int nValue) {
        return new byte[]{0x1B, 0x7B, (byte) nValue};
    }

    public static byte[] SetUnderLine_1B2D(int nValue) {
        return new byte[]{0x1B, 0x2D, (byte) nValue};
    }

    public static byte[] SetLeftSpacing_1D4C(int nValue) {
        // Same low-then-high split as SetPrintAreaWidth_1D57: 300 gives 0x2C then 0x01.
        return new byte[]{0x1D, 0x4C, (byte) (nValue % 256), (byte) (nValue / 256)};
    }

    public static byte[] SetRowSpacing_1B32() {
        return new byte[]{0x1B, 0x32};
    }

    public static byte[] SetRowSpacing_1B33(int nValue) {
        return new byte[]{0x1B, 0x33, (byte) nValue};
    }

    public static byte[] PrintNvLogo(int nLogoNumber, int nModel) {
        return new byte[]{0x1C, 0x70, (byte) nLogoNumber, (byte) nModel};
    }

    public static byte[] OpenDoubleQr_1F9A9A() {
        return new byte[]{0x1F, (byte) 0x9A, (byte) 0x9A};
    }

    public static byte[] SetFontScale_1D21(int width, int height) {
        int value = 0;

        // Width goes in the high four bits and height in the low four; a value outside 0 to 7 adds
        // nothing, so width 1 and height 2 give 0x12, while width 9 and height 2 give 0x02.
        if (!(width > 7 || width < 0)) value |= (width * 0x10);
        if (!(height > 7 || height < 0)) value |= height;
        return new byte[]{0x1D, 0x21, (byte) value};
    }

    public static byte[] SetFontType_1B4D(int nValue) {
        return new byte[]{0x1B, 0x4D, (byte) nValue};
    }

    public static byte[] SetFontBold_1B45(int nValue) {
        return new byte[]{0x1B, 0x45, (byte) nValue};
    }

    public static byte[] SetTextAlign_1B61(int nValue) {
        return new byte[]{0x1B, 0x61, (byte) nValue};
    }

    public static byte[] OpenCashDrawer_1B70(int m, int t1, int t2) {
        return new byte[]{0x1B, 0x70, (byte) m, (byte) t1, (byte) t2};
    }

    public static byte[] OpenCashDrawer_1B7001(int t1, int t2) {
        return new byte[]{0x1B, 0x70, 0x01, (byte) t1, (byte) t2};
    }

    public static byte[] PlayVoice_1F12(int nValue, int nNumber) {
        return new byte[]{0x1F, 0x12, (byte) nValue, (byte) nNumber};
    }

    public static byte[] TestDoubleQr_1F9D() {
        // Encodes the same fixed line three times and places it behind the print-mode prefix m and
        // a 1F 9D count header.
        byte[] a = null;
        try {
            a = "ABDC\n".getBytes(strDefaultEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] b = null;
        try {
            b = "ABDC\n".getBytes(strDefaultEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] c = null;
        try {
            c = "ABDC\n".getBytes(strDefaultEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] m = new byte[]{0x1B, 0x21, 0x10};
        // If any line fails to encode, the whole command is replaced by a lone 0x0A.
        if (a == null || b == null || c == null) {
            return new byte[]{0x0A};
        }
        // Six header bytes (1B 21 10 and 1F 9D n) plus the text. With three 5-byte lines this
        // gives length 21 and n = 15.
        int length = 6 + a.length + b.length + c.length;
        byte[] cmd = new byte[length];
        int index = 0;
        for (byte n : m) {
            cmd[index++] = n;
        }
        cmd[index++] = 0x1F;
        cmd[index++] = (byte) 0x9D;
        // Only the text after this byte is counted, and being a single byte it holds the text
        // length only while that stays below 256.
        cmd[index++] = (byte) (length - 6);
        for (byte n : a) {
            cmd[index++] = n;
        }
        for (byte n : b) {
            cmd[index++] = n;
        }
        for (byte n : c) {
            cmd[index++] = n;
        }
        return cmd;
    }

    public static byte[] PrintQr_1F1C(int nModel, int nErrorLevel, String data) {
        return PrintQr_1F1C(nModel, nErrorLevel, data, strDefaultEncoding);
    }

    public static byte[] PrintQr_1F1C(int nModel, int nErrorLevel, String data, String code) {
        byte[] d = null;
        try {
            d = data.getBytes(code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            d = null;
        }
        // An unknown charset still yields a QR command, built with a fixed three-byte payload in
        // place of data.
        if (d == null) d = new byte[]{0x31, 0x32, 0x33};
        // Six header bytes: two command bytes, model, error level, then payload length low and
        // high; 300 payload bytes give 0x2C, 0x01 and a 306-byte command.
        byte[] cmd = new byte[6 + d.length];
        int index = 0;
        cmd[index++] = 0x1F;
        cmd[index++] = 0x1C;
        cmd[index++] = (byte) nModel;
        cmd[index++] = (byte) nErrorLevel;
        cmd[index++] = (byte) (d.length % 256);
        cmd[index++] = (byte) (d.length / 256);
        for (byte n : d) {
            cmd[index++] = n;
        }
        return cmd;
    }

    public static byte[] PrintQr_1B5A(int nType, int nModel, int nErrorLevel, String data) {
        return PrintQr_1B5A(nType, nModel, nErrorLevel, data, strDefaultEncoding);
    }

    public static byte[] PrintQr_1B5A(int nType, int nModel, int nErrorLevel, String data, String code) {
        byte[] d = null;
        try {
            d = data.getBytes(code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            d = null;
        }
        if (d == null) d = new byte[]{0x31, 0x32, 0x33};
        // Same layout as PrintQr_1F1C with nType inserted after the command bytes, so the header
        // is seven bytes.
        byte[] cmd = new byte[7 + d.length];
        int index = 0;
        cmd[index++] = 0x1B;
        cmd[index++] = 0x5A;
        cmd[index++] = (byte) nType;
        cmd[index++] = (byte) nModel;
        cmd[index++] = (byte) nErrorLevel;
        cmd[index++] = (byte) (d.length % 256);
        cmd[index++] = (byte) (d.length / 256);
        for (byte n : d) {
            cmd[index++] = n;
        }
        return cmd;
    }

    public static byte[] PrintDoubleQr_1F9F(int errorLevel, int nModel, int pixel, String data) {
        return PrintDoubleQr_1F9F(errorLevel, nModel, pixel, data, strDefaultEncoding);
    }

    public static byte[] PrintDoubleQr_1F9F(int errorLevel, int nModel, int pixel, String data, String code) {
        byte[] d = null;
        try {
            d = data.getBytes(code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            d = null;
        }
        // As in the other QR builders, a failed encoding substitutes a fixed three-byte payload.
        if (d == null) d = new byte[]{0x31, 0x32, 0x0A};
        byte[] cmd = new byte[d.length + 6];
        int index = 0;
        cmd[index++] = 0x1F;
        cmd[index++] = (byte) 0x9F;
        cmd[index++] = (byte) errorLevel;
        cmd[index++] = (byte) nModel;
        cmd[index++] = (byte) pixel;
        // The length field is a single byte, so content must stay below 256 bytes for the count to
        // match what follows.
        cmd[index++] = (byte) d.length;
        for (byte n : d) {
            cmd[index++] = n;
        }
        return cmd;
    }

    public static byte[] SetDoubleQrRightString_1F9D(String data, String code) {
        byte[] d = null;
        try {
            d = data.getBytes(code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            d = null;
        }
        if (d == null) d = new byte[]{0x31, 0x32, 0x0A};
        byte[] cmd = new byte[3 + d.length];
        int index = 0;
        cmd[index++] = 0x1F;
        cmd[index++] = (byte) 0x9D;
        // One-byte count again, with the same limit as PrintDoubleQr_1F9F.
        cmd[index++] = (byte) d.length;
        for (byte n : d) {
            cmd[index++] = n;
        }
        return cmd;
    }

    public static byte[] SetDoubleQrGap_1F9B(int nValue) {
        return new byte[]{0x1F, (byte) 0x9B, (byte) nValue};
    }

    /**
     * Takes a byte directly, so any narrowing happens at the caller.
     */
    public static byte[] SetDoubleQrPos_1F9C(byte nValue) {
        return new byte[]{0x1F, (byte) 0x9C, nValue};
    }

    public static byte[] PrintBarCode_1D6B(String data, int nType) {
        byte[] mdata = new byte[]{0x0A};
        // Encoded with the platform default charset, not strDefaultEncoding; data must be
        // non-null.
        byte[] d = data.getBytes();
        byte[] cmd = new byte[4 + d.length];
        int index = 0;
        // Empty content returns a lone 0x0A instead of a barcode command.
        if (d.length <= 0) {
            return mdata;
        }
        cmd[index++] = 0x1D;
        cmd[index++] = 0x6B;
        // Only types 0x41 to 0x4A pass through; anything else becomes 0x49, so 0x30 and 0x50 both
        // end up as 0x49.
        if (nType <= 0x4A && nType >= 0x41) cmd[index++] = (byte) nType;
        else cmd[index++] = 0x49;
        // Keeps only the low eight bits of the length, so content must stay under 256 bytes for
        // the count to be exact.
        cmd[index++] = (byte) ((d.length) & 0xFF);
        for (byte n : d) {
            cmd[index++] = n;
        }
        return cmd;
    }

    public static byte[] PlayVoiceRMB_1F13(String data) {
        byte[] mdata = new byte[]{0x0A};
        // Default charset and a one-byte count, as in PrintBarCode_1D6B; empty text yields a lone
        // 0x0A.
        byte[] d = data.getBytes();
        if (d.length <= 0) {
            return mdata;
        }
        byte[] md = new byte[3 + d.length];
        int index = 0;
        md[index++] = 0x1F;
        md[index++] = 0x13;
        md[index++] = (byte) d.length;
        for (byte n : d) {
            md[index++] = n;
        }
        return md;
    }

    public static byte[] PrintHorTable_1B44(int[] aColIndex, String... datas) {
        return PrintHorTable_1B44(strDefaultEncoding, aColIndex, datas);
    }

    public static byte[] PrintHorTable_1B44(String code, int[] aColIndex, String... datas) {
        byte[] nullData = new byte[]{0x0A};
        if (aColIndex == null) {
            return nullData;
        }
        int size1 = aColIndex.length;
        int size2 = datas.length;
        // Column stops and cell texts must match one to one and be non-empty; otherwise only a
        // lone 0x0A is returned.
        if (size1 <= 0 || size2 != size1) return nullData;
        // A first tab stop of 0 is raised to 1, and the change is written into the caller's array.
        if (aColIndex[0] == 0) aColIndex[0] = 1;
        List<byte[]> alistBin = new ArrayList<>();
        byte[] cellBytes = new byte[]{45};
        // cellBytes carries over between cells, so a cell whose encoding fails keeps the previous
        // cell's bytes, or the one-byte default for the first cell.
        for (String content : datas) {
            try {
                cellBytes = content.getBytes(code);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            alistBin.add(cellBytes);
        }
        CommandData cmd = new CommandData();
        // Header: the tab-stop command, every stop in order, then 0x00 to end the list.
        cmd.addData(0x1B);
        cmd.addData(0x44);
        for (int n : aColIndex) {
            cmd.addData(n);
        }
        cmd.addData(0x00);
        int index = 0;
        for (byte[] dt : alistBin) {
            // Each cell is preceded by 0x09 to move to its tab stop.
            cmd.addData(0x09);
            int colsize = dt.length;
            for (byte da : dt) {
                cmd.addData(da);
            }
            // The last column has no next stop, so it is never checked for overflow.
            if (index < size1 - 1) {
                // 内容超出列宽时换行并重新设置剩余列的制表位
                if ((aColIndex[index + 1]) - aColIndex[index] <= colsize) {
                    cmd.addData(0x0A);
                    cmd.addData(0x1B);
                    cmd.addData(0x44);
                    for (int n = index + 1; n < size1; n++) {
                        cmd.addData(aColIndex[n]);
                    }
                    cmd.addData(0x00);
                }
            }
            index++;
        }
        // A final 0x0A closes the row.
        cmd.addData(0x0A);
        return cmd.getData();
    }

    /**
     * Takes data before model and error level, the reverse of PrintQr_1F1C's argument order.
     */
    public static byte[] PrintQrCode_1F1C(String data, int nModel, int nErrorLevel) {
        return PrintQrCode_1F1C(strDefaultEncoding, data, nModel, nErrorLevel);
    }


    /**
     * Unlike PrintQr_1F1C, a failed encoding returns a lone 0x0A, and the charset comes first in
     * the parameters.
     */
    public static byte[] PrintQrCode_1F1C(String code, String data, int nModel, int nErrorLevel) {
        byte[] mdata = new byte[]{0x0A};
        byte[] d = null;
        try {
            d = data.getBytes(code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (d == null) return mdata;
        // Seven is the six header bytes plus the trailing 0x0A written after the data.
        byte[] md = new byte[7 + d.length];
        int index = 0;
        md[index++] = 0x1F;
        md[index++] = 0x1C;
        md[index++] = (byte) nModel;
        md[index++] = (byte) nErrorLevel;

        md[index++] = (byte) (d.length % 256);
        md[index++] = (byte) (d.length / 256);

        for (byte n : d) {
            md[index++] = n;
        }
        md[index++] = 0x0A;
        return md;
    }

    public static byte[] PrintQrCode_1B5A(String data, int nType, int nModel, int nErrorLevel) {
        return PrintQrCode_1B5A(strDefaultEncoding, data, nType, nModel, nErrorLevel);
    }

    public static byte[] PrintQrCode_1B5A(String code, String data, int nType, int nModel, int nErrorLevel) {
        byte[] mdata = new byte[]{0x0A};
        byte[] d = null;
        try {
            d = data.getBytes(code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (d == null) return mdata;
        // Same as PrintQrCode_1F1C with nType added, so seven header bytes plus the trailing 0x0A
        // make eight.
        byte[] md = new byte[8 + d.length];
        int index = 0;
        md[index++] = 0x1B;
        md[index++] = 0x5A;

        md[index++] = (byte) nType;
        md[index++] = (byte) nModel;
        md[index++] = (byte) nErrorLevel;

        md[index++] = (byte) (d.length % 256);
        md[index++] = (byte) (d.length / 256);
        for (byte n : d) {
            md[index++] = n;
        }
        md[index++] = 0x0A;
        return md;
    }
}
