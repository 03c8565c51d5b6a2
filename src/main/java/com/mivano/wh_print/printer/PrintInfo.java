/*
 * Carries values only. Each setter stores what it gets without checks, and each getter gives it
 * back unchanged.
 */
package com.mivano.wh_print.printer;

import com.mivano.wh_print.bitmap.DZState;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of one print job, as WHPrintTools.getPrintInfo reads them from the JS object.
 */
public class PrintInfo {
    /**
     * Starts empty so that getBase64String works before setBase64StringArray is called. The setter
     * then keeps the caller's list itself, so later changes to that list show here.
     */
    private List<String> base64StringArray = new ArrayList<>();
    private int level;
    /**
     * Null until set; getPrintInfo always sets it.
     */
    private DZState.DZImageType imageType;
    /**
     * Held as a float. getPrintInfo stores 90 times the rotation key here, e.g. 180 for 2.
     */
    private float bitmapRotate;
    /**
     * Read from the sendCMDLevel key, 0 when it is absent.
     */
    private int sendCMD_Level;
    private int printLabel;
    private int printLineHeight;
    private int printWidth;
    private int labelWidth;
    private int labelHeight;
    /**
     * The number getPrintInfo reads from the paperType key.
     */
    private int printLabelPaperType;
    private int times;

    /**
     * The first image, or "" when there is none.
     */
    public String getBase64String() {
        // Reads index 0 only, so any further images are reached through getBase64StringArray.
        return base64StringArray.isEmpty() ? "" : base64StringArray.get(0);
    }

    /**
     * The images, each without its "data:image/...;base64," prefix.
     */
    public List<String> getBase64StringArray() {
        // Returns the stored list itself, not a copy, so changes the caller makes land in this
        // job.
        return base64StringArray;
    }

    public void setBase64StringArray(List<String> base64StringArray) {
        this.base64StringArray = base64StringArray;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public DZState.DZImageType getImageType() {
        return imageType;
    }

    public void setImageType(DZState.DZImageType imageType) {
        this.imageType = imageType;
    }

    /**
     * In degrees.
     */
    public float getBitmapRotate() {
        return bitmapRotate;
    }

    public void setBitmapRotate(float bitmapRotate) {
        this.bitmapRotate = bitmapRotate;
    }

    public int getSendCMD_Level() {
        return sendCMD_Level;
    }

    public void setSendCMD_Level(int sendCMD_Level) {
        this.sendCMD_Level = sendCMD_Level;
    }

    public int getPrintLabel() {
        return printLabel;
    }

    public void setPrintLabel(int printLabel) {
        this.printLabel = printLabel;
    }

    public int getPrintLineHeight() {
        return printLineHeight;
    }

    public void setPrintLineHeight(int printLineHeight) {
        this.printLineHeight = printLineHeight;
    }

    public int getPrintWidth() {
        return printWidth;
    }

    public void setPrintWidth(int printWidth) {
        this.printWidth = printWidth;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    public void setLabelHeight(int labelHeight) {
        this.labelHeight = labelHeight;
    }

    public int getPrintLabelPaperType() {
        return printLabelPaperType;
    }

    public void setPrintLabelPaperType(int printLabelPaperType) {
        this.printLabelPaperType = printLabelPaperType;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
