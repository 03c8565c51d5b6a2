package com.mivano.wh_print.utils;

import android.content.Context;

import com.mivano.wh_print.printer.WHTools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WHFileTools {

    /**
     * Returns the bytes of the file at path, or null when it can't be read.
     */
    public static byte[] readDataFile(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            return WHTools.InputStreamTOByte(in);
        } catch (IOException e) {
            return null;
        }
    }
}
