/*
 * Pairs each state with a numeric code and an English message, read through getCode and
 * getMessage.
 */
package com.mivano.wh_print.printer;

/**
 * Connection and search states reported to the JS side.
 */
public enum WHConnState {
    /**
     * The codes run from 1 to 4 in declaration order, each one more than the ordinal.
     */
    WH_Connect_Success(1, "Connect success"),
    WH_Connect_Doing(2, "Connecting"),
    WH_SearchNewDevices(3, "Search new device"),
    WH_SearchComplete(4, "Search complete");

    private int code;
    private String message;

    WHConnState(int code, String message) {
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
