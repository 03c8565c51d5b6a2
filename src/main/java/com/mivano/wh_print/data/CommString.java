/*
 * Defines the string keys under which settings are stored in one SharedPreferences file, and a
 * helper that shows a short toast; SharedPreManager reads and writes its values under these keys.
 */
package com.mivano.wh_print.data;

import android.content.Context;
import android.widget.Toast;

public class CommString {
    //memory key

    public static String IpAddress = "deviceIpAddress";
    /**
     * Unlike the keys further down, these six are not final, so assigning one changes the key used
     * by every later read and write of that setting.
     */
    public static String Port = "deviceIpPort";
    public static String UseBLE = "useble";
    public static String FeedPaperLength = "feedPaperLength";
    public static String PrintHalfCutter = "printHalfCutter";
    public static String PrintCutter = "printCutter";


    /**
     * Name of the preferences file that SharedPreManager.InitSharePre opens in private mode; the
     * other constants are keys inside that file.
     */
    public static final String prefName = "data";
    public static final String prefImage = "prefImage";
    public static final String prefHriPositionSelected = "prefHriPositionSelected";
    public static final String prefPrintBarCodeText = "prefPrintBarCodeText";
    public static final String prefPrintText = "prefPrintText";
    public static final String prefBarcodeWidth = "prefBarcodeWidth";
    public static final String prefBarcodeHeight = "prefBarcodeHeight";
    public static final String prefFeedPaper = "prefFeedPaper";
    public static final String prefWidthSelected = "prefWidthSelected";
    public static final String prefSPBarcode2 = "prefSPBarcode2";
    public static final String prefSPImgType = "prefSPImgType";
    public static final String prefSPLogo = "prefSPLogo";
    public static final String prefConnectType = "prefConnectType";
    public static final String prefQrSize = "prefQrSize";

    public static final String prinbeep = "prinbeep";
    public static final String printLevel = "printLevel";
    public static final String printBoldPrint = "printBoldPrint";

    public static final String codePage = "CodePage";


    //toast message
    public static void showToast(Context context, String msg) {
        // As with any Toast, show must run on a thread with a Looper, normally the main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
