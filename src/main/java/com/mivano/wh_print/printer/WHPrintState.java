/*
 * Maps each print outcome to a signed int code and an English message: 1 is success, 0 is a
 * generic failure, and each negative code from -1 to -6 names a specific error.
 */
package com.mivano.wh_print.printer;

public enum WHPrintState {
    /**
     * WH_Print_PaperOut 缺纸
     * WH_Print_NotSupport 当前端口不支持打印
     * WH_Print_WriteIsNull write为空
     * WH_Print_PrinterNotConnected 打印机没有连接
     * WH_Print_Cancel 打印取消
     * WH_Data_Err  数据异常
     */
    WH_Print_PaperOut(-6,"Printer paper out"),
    WH_Print_NotSupport(-5,"Not support print by this port"),
    WH_Print_WriteIsNull(-4,"Write is null,try to connect again"),
    WH_Print_PrinterNotConnected(-3,"Print not connected"),
    WH_Print_Cancel(-2,"Print cancel"),
    WH_Data_Err(-1,"Print data error"),
    WH_Print_Fail(0,"Print fail"),
    WH_Print_Success(1,"Print success");

    /**
     * Codes are distinct across all eight constants, so a state can be looked up by its code.
     */
    private int code;
    private String message;

    WHPrintState(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
