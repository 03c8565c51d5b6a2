/*
 * Checks how WHPrintTools.getPrintInfo turns a job's JSON into a PrintInfo. It covers the defaults
 * for absent keys and how images, image type, rotation and level are read.
 */
package com.mivano.wh_print;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.mivano.wh_print.bitmap.DZState;
import com.mivano.wh_print.printer.PrintInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class PrintOptionsTest {

    @Test
    public void absentKeysGiveTheDefaults() {
        PrintInfo info = WHPrintTools.getPrintInfo(JSON.parseObject("{}"));
        assertEquals("", info.getBase64String());
        assertEquals(Collections.emptyList(), info.getBase64StringArray());
        assertEquals(3, info.getLevel());
        assertEquals(DZState.DZImageType.Type_Dither, info.getImageType());
        assertEquals(3, info.getPrintLineHeight());
        assertEquals(1, info.getTimes());
        // The six fields that default to zero are checked together through their sum.
        assertEquals(0, info.getPrintLabel() + info.getPrintWidth() + info.getLabelWidth() + info.getLabelHeight()
                + info.getPrintLabelPaperType() + info.getSendCMD_Level());
        assertEquals(0f, info.getBitmapRotate(), 0);
    }

    @Test
    public void imagesLoseTheirDataPrefix() {
        PrintInfo info = WHPrintTools.getPrintInfo(JSON.parseObject(
                "{'base64':['data:image/png;base64,QUFB','QkJC'],'imageType':0,'rotation':3,'level':'5'}"));
        // The data URL prefix is cut from each array element, and the first element also becomes
        // the single base64 string.
        assertEquals(Arrays.asList("QUFB", "QkJC"), info.getBase64StringArray());
        assertEquals("QUFB", info.getBase64String());
        assertEquals(DZState.DZImageType.Type_BlackWhite, info.getImageType());
        // Rotation 3 becomes 270 degrees, and the level given as the string '5' is read as 5. A
        // jpeg prefix is cut the same way as a png one.
        assertEquals(270f, info.getBitmapRotate(), 0);
        assertEquals(5, info.getLevel());
        assertEquals("QUFB", WHPrintTools.getPrintInfo(JSON.parseObject("{'base64':'data:image/jpeg;base64,QUFB'}")).getBase64String());
    }
}
