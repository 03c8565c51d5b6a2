/*
 * Lazily creates one shared instance through double-checked locking on a volatile field. The class
 * declares no other fields or methods, so the instance holds no state.
 */
package com.mivano.wh_print.bitmap;

public class WHDrawImageTools {
    private static volatile WHDrawImageTools instanceWHDrawImageTools;


    public static WHDrawImageTools instance() {
        if (instanceWHDrawImageTools == null) {
            synchronized (WHDrawImageTools.class) {
                if (instanceWHDrawImageTools == null) {
                    instanceWHDrawImageTools = new WHDrawImageTools();
                }
            }
        }
        return instanceWHDrawImageTools;
    }


}
