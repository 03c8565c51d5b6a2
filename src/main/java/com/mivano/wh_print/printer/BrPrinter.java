/*
 * Shared base for a printer connection: it holds the port type, two status callbacks, a reply-byte
 * buffer and the cancel and connect flags that connection code reads and sets. State reports go
 * through the two-argument SendState. It first passes the code and text, with a one-zero-byte
 * payload, to the three-argument SendState, which is empty here and gets behavior only from an
 * override. It then passes them to the status callback. Scan results take a separate path to the
 * search callback. Reply bytes gather in a synchronized buffer: setbGetReadData(true) empties it,
 * addDataToListGetRet appends to it and getListGetRet copies it out, while splitAry cuts a byte
 * array into fixed-size chunks.
 */
package com.mivano.wh_print.printer;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BrPrinter {


    /**
     * 未连接
     */
    public static final int STATE_NONE = 2000;
    /**
     * 正在连接
     */
    public static final int STATE_CONNECTING = 2001;
    /**
     * 连接错误
     */
    public static final int STATE_CONNECT_ERROR = 2002;
    /**
     * 已连接
     */
    public static final int STATE_CONNECTED = 2003;
    /**
     * 已断开连接
     */
    public static final int STATE_DISCONNECTED = 2004;

    /**
     * callback receives connection states through SendCallbackInfo; btCallback, set by
     * setBTSearchCallback, receives only scan results.
     */
    private StatusCallback callback;
    private StatusCallback btCallback;
    /**
     * Single zero byte passed as the data argument when SendState is called without data.
     */
    private byte[] nullBytes = new byte[]{0};
    protected WHPortType whPortType;

    public boolean canRead = false;
    /**
     * volatile makes a write from one thread visible to reads on another without locking.
     */
    private volatile boolean cancelScanSPP = false;//取消搜索经典蓝牙设备
    private boolean bGetReadData = false;//是否读取打印机返回数据
    private boolean bCloseNotTip = false;//是否关闭提示
    /**
     * Reply bytes, appended by addDataToListGetRet and copied out by getListGetRet; those methods
     * and clearListGetRet all synchronize on this object.
     */
    private Vector<Byte> listGetRet = new Vector<>();
    private volatile boolean cancelPrint = false;//取消打印
    private boolean mReceiverTag = false;
    private boolean connecting = false;//是否正在连接

    //查询打印机型号
    protected byte[] cmd_query_model = new byte[]{0x10, 0x05, 0x03};
    protected ExecutorService singleThreadExecutorRead;


    /**
     * 拆分数组
     *
     * @param arr
     * @param size
     * @return
     */
    public static Object[] splitAry(byte[] arr, int size) {
        // Rounds up so a short last chunk is kept: 10 bytes with size 4 give 3 chunks of 4, 4 and
        // 2 bytes; size must be positive, as 0 throws ArithmeticException from the modulo.
        int chunkCount = arr.length % size == 0 ? arr.length / size : arr.length / size + 1;
        List<List> chunks = new ArrayList<List>();
        List chunk;
        for (int x = 0; x < chunkCount; x++) {
            int index = x * size;
            chunk = new ArrayList();
            for (int i = 0; i < size && index < arr.length; i++, index++) {
                chunk.add(arr[index]);
            }
            chunks.add(chunk);
        }
        Object[] value = new Object[chunks.size()];
        byte[] byteArr;
        for (int x = 0; x < chunks.size(); x++) {
            byteArr = new byte[chunks.get(x).size()];
            for (int i = 0; i < chunks.get(x).size(); i++) {
                // Each element was boxed as a Byte, so its decimal text parses back to the same
                // byte value.
                byteArr[i] = Byte.valueOf(chunks.get(x).get(i).toString());
            }
            value[x] = byteArr;
        }
        return value;
    }


    public enum WHPortType {
        WH_USB, WH_SPP, WH_LAN, WH_BLE,WH_Serial;
    }

    /**
     * 蓝牙扫描回调
     *
     * @param deviceList
     */
    public void SendCallbackBluetoothList(List<BluetoothDevice> deviceList) {
        if (btCallback != null) {
            btCallback.onScanBluetoothDevice(deviceList);
        }
    }

    /**
     * 蓝牙扫描回调
     *
     * @param device
     */
    public void SendCallbackBluetoothOne(BluetoothDevice device) {
        if (btCallback != null) {
            WHLog.i("SendCallbackBluetoothOne", "SendCallbackBluetoothOne()-->" + device);
            btCallback.onScanBluetoothDeviceOne(device);
        } else {
            WHLog.e("SendCallbackBluetoothOne", "callback is null");
        }
    }

    /**
     * Btpos回调
     *
     * @param state
     * @param message
     */
    public void SendCallbackInfo(int state, String message) {
        if (callback != null) {
            callback.onCallback(state, message);
        }
    }

    public void SendState(int what, String extra) {
        // The overridable three-argument form runs before the status callback sees the same code
        // and text.
        SendState(what, extra, nullBytes);
        SendCallbackInfo(what, extra);
    }

    /**
     * 往listGetRet添加数据
     *
     * @param value
     */
    public synchronized void addDataToListGetRet(byte value) {
        if (listGetRet == null) return;
        listGetRet.add(value);
    }

    /**
     * 清除listGetRet中数据
     */
    public synchronized void clearListGetRet() {
        listGetRet.clear();
    }

    /**
     * 获取listGetRet中数据
     *
     * @return
     */
    public synchronized byte[] getListGetRet() {
        if (listGetRet == null) return null;
        // An empty buffer yields null rather than an empty array, so callers must check for null.
        if (listGetRet.isEmpty()) return null;
        if (listGetRet.size() <= 0) return null;
        // Copies into a new array, so bytes appended later do not change the returned result.
        byte[] b = new byte[listGetRet.size()];
        int i = 0;
        for (Byte j : listGetRet) {
            if (i < b.length) {
                b[i] = j.byteValue();
                i++;
            }
        }
        return b;
    }

    //需要根据各种类型重写上面的内容
    public void SendState(int what, String extra, byte[] data) {

    }

    public WHPortType getWhPortType() {
        return whPortType;
    }

    public void initReadThreadPool() {
        if (null != singleThreadExecutorRead) {
            // shutdownNow interrupts a running read task and drops queued ones before a fresh
            // single-thread executor replaces it, so reads then run one at a time.
            singleThreadExecutorRead.shutdownNow();
            singleThreadExecutorRead = null;
        }
        singleThreadExecutorRead = Executors.newSingleThreadExecutor();
    }

    public boolean isCancelPrint() {
        return cancelPrint;
    }

    public boolean isCancelScanSPP() {
        return cancelScanSPP;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isbCloseNotTip() {
        return bCloseNotTip;
    }

    public boolean isbGetReadData() {
        return bGetReadData;
    }

    public void setBTSearchCallback(StatusCallback callback) {
        this.btCallback = callback;
    }

    public void setCallback(StatusCallback callback) {
        this.callback = callback;
    }

    public void setCancelPrint(boolean cancelPrint) {
        this.cancelPrint = cancelPrint;
    }

    public void setCancelScanSPP(boolean cancelScanSPP) {
        this.cancelScanSPP = cancelScanSPP;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public void setWhPortType(WHPortType whPortType) {
        this.whPortType = whPortType;
    }

    public void setbCloseNotTip(boolean bCloseNotTip) {
        this.bCloseNotTip = bCloseNotTip;
    }

    public void setbGetReadData(boolean bGetReadData) {
        this.bGetReadData = bGetReadData;
        // Turning reading on empties the buffer so getListGetRet returns only bytes added after
        // this call; turning it off leaves the buffer as it is.
        if (bGetReadData) {
            clearListGetRet();
        }
    }
}
