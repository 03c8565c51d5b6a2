/*
 * Wraps android.util.Log. Each call reads the DZConfigure debug switch at that moment, so turning
 * the switch on or off takes effect at the next log call.
 */
package com.mivano.wh_print.printer;

import android.util.Log;

import com.mivano.wh_print.bitmap.DZConfigure;

/**
 * Logs only while the DZConfigure log switch is on.
 */
public class WHLog {
    private static final String TAG = "WHLog";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (DZConfigure.instance().getDEBUG()) Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (DZConfigure.instance().getDEBUG()) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (DZConfigure.instance().getDEBUG()) Log.e(tag, msg);
    }
}
