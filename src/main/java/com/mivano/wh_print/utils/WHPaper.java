package com.mivano.wh_print.utils;

/**
 * Paper types, the code being the value of SelectPaperType_1B6330.
 */
public enum WHPaper {
    Paper_Continuous(0);

    private int code;

    WHPaper(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
