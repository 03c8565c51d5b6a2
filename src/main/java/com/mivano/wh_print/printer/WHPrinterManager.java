/*
 * Singleton that talks to a printer over the link DZConfigure selects, BLE or classic Bluetooth,
 * and posts status messages to registered Android handlers. Each query method picks the transport,
 * turns reading on, writes a short command, busy-polls for a reply until data arrives or a timeout
 * passes, turns reading off and decodes the first reply bytes. The chosen transport is kept in
 * brInterface, which getConnected reads, so it reports false until some query has run.
 * setConnectType switches the link, and setState sends a Message with a Bundle to every handler in
 * handlerList.
 */
package com.mivano.wh_print.printer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.mivano.wh_print.bitmap.DZConfigure;
import com.mivano.wh_print.data.SharedPreManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WHPrinterManager {

    private static String TAG = "WHPrinterManager";

    /**
     * volatile makes the fully built instance visible to threads that skip the lock in
     * getInstance.
     */
    private volatile static WHPrinterManager instance;

    /**
     * checkedPrinterWH XORs the outgoing timestamp with the first constant and the printer's reply
     * with the second.
     */
    private static long lAPPKey = -1551733815L;
    private static long lAPPKey2 = -1254500445L;

    private BrInterface brInterface = null;
    private boolean isConn = false;

    private byte[] bytesNull = new byte[]{0x00};

    private byte[] cmd_query_model = {0x00, 0x10, 0x05, 0x03};//查询设备型号
    private byte[] cmd_query_paper = {0x10, 0x04, 0x02};//缺纸查询
    private byte[] cmd_query_motor = {0x10, 0x04, 0x01};

    /**
     * Three fixed header bytes; bytes 3 to 6 are overwritten on each checkedPrinterWH call with
     * the masked key.
     */
    private byte[] cmd_app_key = new byte[]{0x1F, 0x55, (byte) 0xF1, 0x00, 0x00, 0x00, 0x00};

    private boolean lostToClose = true;

    private List<Handler> handlerList = new ArrayList<>();

    /**
     * Double-checked locking: the outer check keeps later calls lock-free, the inner one stops two
     * racing threads from each creating an instance.
     */
    public static WHPrinterManager getInstance() {
        if (instance == null) {
            synchronized (WHPrinterManager.class) {
                if (instance == null) {
                    instance = new WHPrinterManager();
                }
            }
        }
        return instance;
    }

    public static WHPrinterManager getInstance(WHCallback callback) {
        if (instance == null) {
            synchronized (WHPrinterManager.class) {
                if (instance == null) {
                    instance = new WHPrinterManager();
                }
            }
        }
        return instance;
    }

    private WHPrinterManager() {

    }

    public void addHandler(Handler handler) {
        if (handlerList != null) handlerList.add(handler);
    }


    /**
     * Sends a timestamp XORed with lAPPKey, waits up to 2000 ms for a reply of at least seven
     * bytes, and returns true only when the reply's key XORed with lAPPKey2 equals lKey1.
     */
    public boolean checkedPrinterWH(){
//      0x1f, 0x55, 0xf1, keyByte0, keyByte1, keyByte2, keyByte3,
//      0x1f, 0xa5, 0x39, keyByte0, keyByte1, keyByte2, keyByte3,

        if (DZConfigure.instance().isUseBLE()) {
            brInterface = BrBle.getmDefault();
        } else {
            brInterface = BrBluetooth.getmDefault();
        }

        // Reading is enabled before the write so the reply is captured, and disabled again after
        // the loop on every exit path.
        brInterface.setReadState(true);

        Date date=new Date();
        // Two-digit year, hour, minute, second and milliseconds parsed as one decimal number, so
        // the key changes between calls.
        String datetime = new SimpleDateFormat("yyHHmmssSS").format(date);
        long ti = datetime.isEmpty() ? 2412324523L:Long.parseLong(datetime);

        long lKey1 = ti ^ lAPPKey;

        // The low 32 bits of lKey1 go out most significant byte first; e.g. low bits 0x12345678
        // fill bytes 3 to 6 with 12 34 56 78.
        cmd_app_key[3] = (byte) (lKey1 >> 24 & 0xFF);
        cmd_app_key[4] = (byte) (lKey1 >> 16 & 0xFF);
        cmd_app_key[5] = (byte) (lKey1 >> 8 & 0xFF);
        cmd_app_key[6] = (byte) (lKey1 >> 0 & 0xFF);

        brInterface.writeBuffer(cmd_app_key, 0, cmd_app_key.length, 2000);

        long runTimeStart = 0;
        runTimeStart = SystemClock.elapsedRealtime();
        long runTime2 = 0;
        runTime2 = SystemClock.elapsedRealtime();
        byte[] readData = null;

        // Busy-polls without sleeping, timed with the monotonic elapsedRealtime; replies shorter
        // than seven bytes keep the loop going.
        while ((runTime2 - runTimeStart) < 2000) {
            if (brInterface == null) break;

            readData = brInterface.getReadData();
            if (readData != null && readData.length>=7) {
                brInterface.setReadState(false);
                break;
            }
            runTime2 = SystemClock.elapsedRealtime();
        }
        if (brInterface != null) brInterface.setReadState(false);

        long lKey = 0;
        if (readData != null && readData.length > 6) {
            byte byStartCode = readData[0];
            byte byCodeW = readData[1];
            byte byREPCode = readData[2];
            byte keyByte0 = readData[3];
            byte keyByte1 = readData[4];
            byte keyByte2 = readData[5];
            byte keyByte3 = readData[6];
            // Only a reply whose first three bytes are 0x1F 0xA5 0x39 supplies a key; any other
            // reply, or none, leaves lKey at 0.
            if (byStartCode == 0x1F && byCodeW == (byte) 0xA5 && byREPCode == 0x39) {
                lKey = WHTools.combineBytesToLong(keyByte0, keyByte1, keyByte2, keyByte3);
            }
        }

        long lKey2 = lKey ^ lAPPKey2;


        WHLog.i(TAG, ti + "");
        WHLog.i(TAG, lKey1 + "");
        WHLog.i(TAG, lKey + "");
        WHLog.i(TAG, lKey2 + "");


        return lKey2 == lKey1 ? true : false;

    }

    /**
     * Checks brInterface, the transport set by the last query method, whereas isConnected checks
     * the one currently selected.
     */
    public boolean getConnected() {
        boolean getConnFlag = false;
        if (brInterface == null) {
            getConnFlag = false;
        } else {
            getConnFlag = brInterface.isConnected();
        }

        return getConnFlag;
    }

    /**
     * Waits up to 100 ms; a first reply byte of 28 gives WH_Model_M28, anything else or no reply
     * keeps WH_Model_Normal, and the result is also stored in DZConfigure.
     */
    public WHPrinterModel getPrinterModel(){
        WHPrinterModel printerModel = WHPrinterModel.WH_Model_Normal;
        if (DZConfigure.instance().isUseBLE()) {
            brInterface = BrBle.getmDefault();
        } else {
            brInterface = BrBluetooth.getmDefault();
        }

        brInterface.setReadState(true);
        brInterface.writeBuffer(cmd_query_model, 0, cmd_query_model.length, 100);

        long runTimeStart = SystemClock.elapsedRealtime();
        long runTime2 = SystemClock.elapsedRealtime();
        byte[] readData = null;

        while ((runTime2 - runTimeStart) < 100) {
            if (brInterface == null) break;

            readData = brInterface.getReadData();
            if (readData != null) {
                brInterface.setReadState(false);
                break;
            }
            runTime2 = SystemClock.elapsedRealtime();
        }
        if (brInterface != null) brInterface.setReadState(false);
        if (readData != null && readData.length>0 && readData[0] == 28){

            printerModel = WHPrinterModel.WH_Model_M28;
        }
        DZConfigure.instance().setPrinterModel(printerModel);
        return printerModel;
    }


    /**
     * Passes the context to both transports whichever link is selected; returns false only for a
     * null context.
     */
    public boolean initManager(Context context) {
        if (context == null) {
            return false;
        }

        BrBle.getmDefault(context);
        BrBluetooth.getmDefault(context);

        return true;
    }

    /**
     * Returns 1 or 0 for the transport DZConfigure selects and does not touch brInterface.
     */
    public int isConnected() {
        boolean isConn = DZConfigure.instance().isUseBLE() ? BrBle.getmDefault().isConnected() : BrBluetooth.getmDefault().isConnected();

        return isConn ? 1 : 0;
    }

    /**
     * Like isPaperOut this is synchronized on the instance, so those two queries never interleave;
     * the other query methods do not take this lock.
     */
    public synchronized boolean isMotorRun() {
        boolean bMotorRun = false;

        if (DZConfigure.instance().isUseBLE()) {
            brInterface = BrBle.getmDefault();
        } else {
            brInterface = BrBluetooth.getmDefault();
        }

        brInterface.setReadState(true);
        brInterface.writeBuffer(cmd_query_motor, 0, cmd_query_motor.length, 200);

        long runTimeStart = SystemClock.elapsedRealtime();
        long runTime2 = SystemClock.elapsedRealtime();
        byte[] readData = null;
        while ((runTime2 - runTimeStart) < 200) {
            if (brInterface == null) break;

            readData = brInterface.getReadData();
            if (readData != null) {
                brInterface.setReadState(false);
                break;
            }
            runTime2 = SystemClock.elapsedRealtime();
        }
        if (brInterface != null) brInterface.setReadState(false);

        // True only when both bits 0x10 and 0x20 of the first reply byte are set: 0x30 gives true,
        // 0x10 or 0x20 alone gives false, as does no reply.
        if (readData != null && readData.length>0) {
            byte status = readData[0];
            boolean bFlashROMOperationLock = (0x10 & status) != 0;

            boolean bPrintClose = (0x20 & status) != 0;

            bMotorRun = bFlashROMOperationLock && bPrintClose;
        }
        return bMotorRun;
    }

    public synchronized boolean isPaperOut() {
        boolean bPaperOut = false;

        if (DZConfigure.instance().isUseBLE()) {
            brInterface = BrBle.getmDefault();
        } else {
            brInterface = BrBluetooth.getmDefault();
        }
        brInterface.setReadState(true);
        brInterface.writeBuffer(cmd_query_paper, 0, cmd_query_paper.length, 200);

        long runTimeStart = SystemClock.elapsedRealtime();
        long runTime2 = SystemClock.elapsedRealtime();
        byte[] readData = null;

        while ((runTime2 - runTimeStart) < 200) {
            if (brInterface == null) break;

            readData = brInterface.getReadData();
            if (readData != null) {
                brInterface.setReadState(false);
                break;
            }
            runTime2 = SystemClock.elapsedRealtime();
        }
        if (brInterface != null) brInterface.setReadState(false);

        // Paper out means bit 0x20 of the first reply byte is set, e.g. 0x20 gives true and 0x00
        // false.
        if (readData != null && readData.length>0) {
            byte status = readData[0];
            bPaperOut = (0x20 & status) != 0;
            WHLog.i(TAG, "isPaperOut>>" + status);
        }
        else{
            bPaperOut = true;
        }
        return bPaperOut;
    }

    /**
     * Clears the handler's queued messages first so nothing already sent is delivered; a null
     * handler throws, and one added twice loses only one entry.
     */
    public void removeHandler(Handler handler) {
        if (handlerList == null) return;
        handler.removeCallbacksAndMessages(null);
        handlerList.remove(handler);
    }

    public void setCancelPrint(boolean bCancel) {
        BrBluetooth.getmDefault().setCancelPrint(bCancel);
        BrBle.getmDefault().setCancelPrint(bCancel);
    }

    public void setConnectType(int connectType) {

        // 1 selects BLE and any other value classic Bluetooth; the other transport is closed if
        // connected, and the choice goes to DZConfigure and is saved through SharedPreManager.
        if (connectType == 1) {//BLE
            if (BrBluetooth.getmDefault().isConnected()) {
                BrBluetooth.getmDefault().closeConnection();
            }

            DZConfigure.instance().setUseBLE(true);
            SharedPreManager.getInstance().saveUseBLE(true);

        } else {//BT
            if (BrBle.getmDefault().isConnected()) {
                BrBle.getmDefault().closeConnection();
            }

            DZConfigure.instance().setUseBLE(false);
            SharedPreManager.getInstance().saveUseBLE(false);
        }
    }

    public void setLostToClose(boolean bClose) {
        lostToClose = bClose;
    }

    public void setState(int what, String stateCode, byte[] data) {
        if (handlerList != null)
            for (Handler handler : handlerList) {
                if (handler == null) continue;

                // A fresh Message per handler is needed because one Message cannot be queued
                // twice; a handler added twice gets every message twice.
                Message message = new Message();
                // 自定义消息内容
                message.what = what;
                Bundle bundle = new Bundle();
                bundle.putString(BrState.reData, stateCode);
                bundle.putByteArray(BrState.reDataByte, data);
                message.setData(bundle);
                handler.sendMessage(message);
            }
    }

}
