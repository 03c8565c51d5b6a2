/*
 * Holds the choices for image processing and the image command.
 */
package com.mivano.wh_print.bitmap;

public class DZState {
    //图片处理方式：抖动或黑白
    public enum DZImageType {
        Type_Dither, Type_BlackWhite
    }

    //图片打印命令
    public enum DZBitmapCommand {
        DZ_COMM_1D76
    }
}
