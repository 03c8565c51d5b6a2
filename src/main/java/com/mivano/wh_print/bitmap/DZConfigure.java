/*
 * Holds printer and image-processing settings for the whole process in one lazily created
 * instance, so every caller of instance() sees the same values. Defaults come from the field
 * initializers: GBK encoding, dithered images, the 1D76 bitmap command, print level 3, a maximum
 * image width of 384, send chunks of 3 rows and BLE on. The header and footer lists collect
 * command bytes in the order added and keep them until cleared.
 */
package com.mivano.wh_print.bitmap;

import com.mivano.wh_print.printer.WHPrinterModel;

import java.util.ArrayList;
import java.util.List;

public class DZConfigure {
    /**
     * volatile makes the double-checked creation in instance() publish a fully built object.
     */
    private static volatile DZConfigure instanceConfigure;

    //日志输出
    private boolean DEBUG = false;
    //设置编码格式
    private String encoding = "GBK";
    //设置dither 或者 抖动
    private DZState.DZImageType imageType = DZState.DZImageType.Type_Dither;
    //默认使用 1D76 命令
    private DZState.DZBitmapCommand bitmapCommand = DZState.DZBitmapCommand.DZ_COMM_1D76;
    //控制打印深度
    private int printLevel = 3;
    //控制打印图片的最大宽度
    private int maxBitmapWidth = 384;
    //控制发送打印图片命令是中的高度值，如传高度为4，则每次传4行，如总高度是23行，则传输为4、4、4、4、4、3
    private int bitmapSendHeight = 3;
    //是否灰度图片
    private boolean grayImage = false;
    //当前模式
    private WHPrinterModel printerModel = WHPrinterModel.WH_Model_Normal;
    //打印图片角度
    private float bitmapRotate = 0;
    //指令头部数据
    private List<Byte> listCMDHeader = new ArrayList<>();
    //指令尾部数据
    private List<Byte> listCMDFooter = new ArrayList<>();
    private boolean useBLE = true;

    /**
     * The unlocked check skips synchronization once the instance exists. The second check inside
     * the lock stops two racing threads from both constructing one.
     */
    public static DZConfigure instance() {
        if (instanceConfigure == null) {
            synchronized (DZConfigure.class) {
                if (instanceConfigure == null) {
                    instanceConfigure = new DZConfigure();
                }
            }
        }
        return instanceConfigure;
    }

    public void clearHeaderData() {
        listCMDHeader.clear();
    }

    public void clearFooterData() {
        listCMDFooter.clear();
    }

    /**
     * Appends after any bytes already present, so calls accumulate until clearHeaderData. A null
     * array throws NullPointerException in the loop.
     */
    public void addCMDToHeader(byte[] bytes) {
        for (byte aByte :
                bytes) {
            listCMDHeader.add(aByte);
        }
    }

    /**
     * Same accumulation rule as the header; only clearFooterData empties it.
     */
    public void addCMDToFooter(byte[] bytes) {
        for (byte aByte :
                bytes) {
            listCMDFooter.add(aByte);
        }
    }

    /**
     * Returns the stored list itself, so changes made through it alter the configuration.
     * BitmapUtil.ListByteToBytes turns an empty list into a single zero byte.
     */
    public List<Byte> getCMDHeader() {
        return listCMDHeader;
    }

    public List<Byte> getCMDFooter() {
        return listCMDFooter;
    }

    public WHPrinterModel getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(WHPrinterModel printerModel) {
        this.printerModel = printerModel;
    }

    /**
     * Restores the same model as the field's initial value.
     */
    public void setPrinterModelDefault() {
        this.printerModel = WHPrinterModel.WH_Model_Normal;
    }

    public float getBitmapRotate() {
        return bitmapRotate;
    }

    public void setBitmapRotate(float bitmapRotate) {
        this.bitmapRotate = bitmapRotate;
    }

    public boolean isGrayImage() {
        return grayImage;
    }

    public void setGrayImage(boolean grayImage) {
        this.grayImage = grayImage;
    }

    public int getMaxBitmapWidth() {
        return maxBitmapWidth;
    }

    public void setMaxBitmapWidth(int maxBitmapWidth) {
        this.maxBitmapWidth = maxBitmapWidth;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public DZState.DZImageType getImageType() {
        return imageType;
    }

    public void setImageType(DZState.DZImageType imageType) {
        this.imageType = imageType;
    }

    public int getBitmapSendHeight() {
        return bitmapSendHeight;
    }

    public void setBitmapSendHeight(int bitmapSendHeight) {
        this.bitmapSendHeight = bitmapSendHeight;
    }

    public boolean getDEBUG() {
        return DEBUG;
    }

    public void setDEBUG(boolean DEBUG) {
        this.DEBUG = DEBUG;
    }

    public DZState.DZBitmapCommand getBitmapCommand() {
        return bitmapCommand;
    }

    public void setBitmapCommand(DZState.DZBitmapCommand bitmapCommand) {
        this.bitmapCommand = bitmapCommand;
    }

    public int getPrintLevel() {
        return printLevel;
    }

    public void setPrintLevel(int printLevel) {
        this.printLevel = printLevel;
    }

    public boolean isUseBLE() {
        return useBLE;
    }

    public void setUseBLE(boolean useBLE) {
        this.useBLE = useBLE;
    }


}
