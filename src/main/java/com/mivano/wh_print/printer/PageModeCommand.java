/*
 * Builds the byte arrays of single printer commands. Each call returns a new array, which the
 * caller appends to its command stream.
 */
package com.mivano.wh_print.printer;

/**
 * Page mode and label commands. Method names end with the hex prefix of the command, and two-byte
 * values are sent low byte first.
 */
public class PageModeCommand {

    public static byte[] SelectPageMode_1B4C() {
        return new byte[]{0x1B, 0x4C};
    }

    public static byte[] SelectNormalMode_1B53() {
        return new byte[]{0x1B, 0x53};
    }

    public static byte[] SelectPrintDirection_1B54(int n) {
        return new byte[]{0x1B, 0x54, (byte) n};
    }

    public static byte[] DeleteBuffer_18() {
        return new byte[]{0x18};
    }

    /**
     * Each value is split with % 256 and / 256, so 384 gives 0x80 then 0x01; all four values must
     * lie in 0..65535 to fit their two bytes.
     */
    public static byte[] SetPageModePrintArea_1B57(int x, int y, int width, int height) {
        return new byte[]{0x1B, 0x57,
                (byte) (x % 256), (byte) (x / 256),
                (byte) (y % 256), (byte) (y / 256),
                (byte) (width % 256), (byte) (width / 256),
                (byte) (height % 256), (byte) (height / 256)};
    }

    /**
     * x goes in the 1B 24 half and y in the 1D 24 half, each low byte first.
     */
    public static byte[] SetAbsolutePrintPos_1B24_1D24(int x, int y) {
        return new byte[]{0x1B, 0x24, (byte) (x % 256), (byte) (x / 256),
                0x1D, 0x24, (byte) (y % 256), (byte) (y / 256)};
    }

    public static byte[] PrintAndFeedPaper_0C() {
        return new byte[]{0x0C};
    }

    /**
     * n is cast to a byte, so it must lie in 0..255, as in the other one-byte commands below.
     */
    public static byte[] SelectPaperType_1B6330(int n) {
        return new byte[]{0x1B, 0x63, 0x30, (byte) n};
    }

    public static byte[] SetPrintTimes_1F5538(int n) {
        return new byte[]{0x1F, 0x55, 0x38, (byte) n};
    }

    public static byte[] SetLeftMargin_1F5513_noTip(int n) {
        return new byte[]{0x1F, 0x55, 0x13, (byte) n};
    }

    public static byte[] SetFeedBeforePrint_1E48(int n) {
        return new byte[]{0x1E, 0x48, (byte) n};
    }
}
