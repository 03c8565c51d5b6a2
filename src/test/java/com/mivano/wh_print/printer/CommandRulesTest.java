/*
 * Pins, byte for byte, the output of the command builders in MivanoCommandPos and PageModeCommand
 * and of the helpers in WHTools and BrPrinter. It includes how each handles out-of-range or
 * malformed input.
 */
package com.mivano.wh_print.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandRulesTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Each int is cast to byte, so values such as 255 or 0x80 can be written as positive
        // numbers.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void feedOver255IsSplit() {
        assertArrayEquals(bytes(0x1B, 0x4A, 200), MivanoCommandPos.PrintAndFeedPaper_1B4A(200));
        // 600 is split as 255 + 255 + 90, with one 1B 4A per part.
        assertArrayEquals(bytes(0x1B, 0x4A, 255, 0x1B, 0x4A, 255, 0x1B, 0x4A, 90), MivanoCommandPos.PrintAndFeedPaper_1B4A(600));
    }

    @Test
    public void cutterTypes() {
        assertArrayEquals(bytes(0x1D, 0x56, 0), MivanoCommandPos.SetCutter_1D56(0, 9));
        assertArrayEquals(bytes(0x1D, 0x56, 1), MivanoCommandPos.SetCutter_1D56(1, 9));
        assertArrayEquals(bytes(0x1D, 0x56, 0x42, 9), MivanoCommandPos.SetCutter_1D56(0x42, 9));
        // Types 0 and 1 give the three-byte form, and 0x42 adds the n byte, here 9. An unknown
        // type such as 7 is sent as 1.
        assertArrayEquals(bytes(0x1D, 0x56, 1), MivanoCommandPos.SetCutter_1D56(7, 9));
    }

    @Test
    public void tableBreaksALineWhenACellFillsItsColumn() {
        assertArrayEquals(bytes(0x1B, 0x44, 1, 10, 0, 9, 'a', 9, 'b', 0x0A),
                MivanoCommandPos.PrintHorTable_1B44("GBK", new int[]{0, 10}, "a", "b"));
        // Tab stops follow 1B 44 and end with 0, then a 09 precedes each cell. Column 0 is sent as
        // stop 1. In the second case abc runs from stop 1 to stop 4, so the line is ended and a
        // new 1B 44 with only stop 4 precedes d. With more cells than columns, only a line feed is
        // sent.
        assertArrayEquals(bytes(0x1B, 0x44, 1, 4, 0, 9, 'a', 'b', 'c', 0x0A, 0x1B, 0x44, 4, 0, 9, 'd', 0x0A),
                MivanoCommandPos.PrintHorTable_1B44("GBK", new int[]{1, 4}, "abc", "d"));
        assertArrayEquals(bytes(0x0A), MivanoCommandPos.PrintHorTable_1B44("GBK", new int[]{1}, "a", "b"));
    }

    @Test
    public void barcodeTypeFallsBackTo49() {
        assertArrayEquals(bytes(0x1D, 0x6B, 0x45, 2, '1', '2'), MivanoCommandPos.PrintBarCode_1D6B("12", 0x45));
        // The length byte precedes the data. An unknown type such as 0x4B is sent as 0x49, and
        // empty data gives only a line feed.
        assertArrayEquals(bytes(0x1D, 0x6B, 0x49, 2, '1', '2'), MivanoCommandPos.PrintBarCode_1D6B("12", 0x4B));
        assertArrayEquals(bytes(0x0A), MivanoCommandPos.PrintBarCode_1D6B("", 0x45));
    }

    @Test
    public void pageModeValuesGoLowByteFirst() {
        // 256 (0x100) is sent as 00 01, 384 (0x180) as 80 01, and 300 (0x12C) as 2C 01.
        assertArrayEquals(bytes(0x1B, 0x57, 1, 0, 0, 1, 0x80, 1, 0x2C, 1), PageModeCommand.SetPageModePrintArea_1B57(1, 256, 384, 300));
        assertArrayEquals(bytes(0x1B, 0x24, 0x2C, 1, 0x1D, 0x24, 2, 0), PageModeCommand.SetAbsolutePrintPos_1B24_1D24(300, 2));
    }

    @Test
    public void hexParsingAndWhatItRejects() {
        assertArrayEquals(bytes(0x1A, 0x2B), WHTools.hexStr2bytes("1A 2b"));
        // Spaces are skipped and lower case is accepted. An odd digit count, a non-hex digit, null
        // and empty text all give FF FF.
        assertArrayEquals(bytes(0xFF, 0xFF), WHTools.hexStr2bytes("ABC"));
        assertArrayEquals(bytes(0xFF, 0xFF), WHTools.hexStr2bytes("1g"));
        assertArrayEquals(bytes(0xFF, 0xFF), WHTools.hexStr2bytes(null));
        assertArrayEquals(bytes(0xFF, 0xFF), WHTools.hexStr2bytes(""));
        assertTrue(WHTools.checkedHexString(" 0a 1B "));
        assertFalse(WHTools.checkedHexString("0a\u01001B"));
        assertEquals(0x12345678L, WHTools.combineBytesToLong((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78));
        // Bytes are joined high first and read unsigned, so four -1 bytes give 0xFFFFFFFF rather
        // than -1.
        assertEquals(0xFFFFFFFFL, WHTools.combineBytesToLong((byte) -1, (byte) -1, (byte) -1, (byte) -1));
    }

    @Test
    public void splitAryRoundsTheChunkCountUp() {
        // 10 bytes in parts of 4 give ceil(10/4) = 3 parts, the last holding the 2 left over. An
        // empty array gives no parts.
        Object[] parts = BrPrinter.splitAry(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, -1), 4);
        assertEquals(3, parts.length);
        assertArrayEquals(bytes(9, -1), (byte[]) parts[2]);
        assertEquals(0, BrPrinter.splitAry(new byte[0], 4).length);
    }
}
