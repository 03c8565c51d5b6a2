package com.mivano.wh_print.printer;

/**
 * Printer models, the code being the first byte of the reply to the model query.
 */
public enum WHPrinterModel {
    WH_Model_Normal(0, "Normal"),
    WH_Model_M28(28, "M28");

    private int code;
    private String message;

    WHPrinterModel(int code, String message) {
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
