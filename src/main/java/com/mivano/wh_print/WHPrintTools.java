/*
 * Turns the options object that a JS call passes into a PrintInfo. It collects the images,
 * dropping any data-URL header, and reads each number with a default for an absent key.
 */
package com.mivano.wh_print;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mivano.wh_print.bitmap.DZState;
import com.mivano.wh_print.printer.PrintInfo;

import java.util.ArrayList;
import java.util.List;

public class WHPrintTools {

    /**
     * Reads the print options from the JS object. base64 is one image or an array of them;
     * level, printLineHeight and times default to 3, 3 and 1, imageType to dither, and any other
     * absent key to 0.
     */
    public static PrintInfo getPrintInfo(JSONObject json) {
        PrintInfo printInfo = new PrintInfo();
        List<String> base64List = new ArrayList<>();
        Object base64 = json.get("base64");
        // An array keeps every item, each turned to text with String.valueOf, so a null item
        // becomes the text "null".
        if (base64 instanceof JSONArray) {
            for (Object item : (JSONArray) base64) {
                base64List.add(stripBase64Prefix(String.valueOf(item)));
            }
        } else if (base64 != null && !base64.toString().isEmpty()) {
            base64List.add(stripBase64Prefix(base64.toString()));
        }
        printInfo.setBase64StringArray(base64List);
        printInfo.setLevel(getInt(json, "level", 3));
        // Only 0 picks black and white; any other number, or no key at all, gives dither.
        printInfo.setImageType(getInt(json, "imageType", 1) == 0 ? DZState.DZImageType.Type_BlackWhite : DZState.DZImageType.Type_Dither);
        // rotation counts quarter turns, so 1 gives 90 degrees and 3 gives 270.
        printInfo.setBitmapRotate(90 * getInt(json, "rotation", 0));
        printInfo.setSendCMD_Level(getInt(json, "sendCMDLevel", 0));
        printInfo.setPrintLabel(getInt(json, "printLabel", 0));
        printInfo.setPrintLineHeight(getInt(json, "printLineHeight", 3));
        printInfo.setPrintWidth(getInt(json, "printWidth", 0));
        printInfo.setLabelWidth(getInt(json, "labelWidth", 0));
        printInfo.setLabelHeight(getInt(json, "labelHeight", 0));
        printInfo.setPrintLabelPaperType(getInt(json, "paperType", 0));
        printInfo.setTimes(getInt(json, "times", 1));
        return printInfo;
    }

    private static int getInt(JSONObject json, String key, int defaultValue) {
        // Checks for the key itself because getIntValue gives 0 for a missing key, which would
        // lose the non-zero defaults of level, imageType, printLineHeight and times.
        return json.get(key) == null ? defaultValue : json.getIntValue(key);
    }

    // "data:image/png;base64,iVBO..." gives "iVBO..."
    private static String stripBase64Prefix(String base64) {
        return base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
    }
}
