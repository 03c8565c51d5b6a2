/*
 * Collects command bytes in call order. getData returns a new array of all bytes so far, and
 * addData(int) keeps only the value's low eight bits.
 */
package com.mivano.wh_print.printer;

import java.io.ByteArrayOutputStream;

/**
 * Byte buffer that command builders append to.
 */
public class CommandData {
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    public void addData(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    public void addData(int value) {
        data.write(value);
    }

    public byte[] getData() {
        return data.toByteArray();
    }
}
