/*
 * Exposes the print plugin's methods to a uni-app JavaScript page. They store printer preferences,
 * control text-to-speech, scan for and connect to printers over classic Bluetooth (SPP) or BLE,
 * rescale images, and send raster print jobs. Most methods answer through a UniJSCallback with a
 * JSONObject whose "state" field gives the outcome, while scan results and connection status are
 * also pushed as global events. State is shared through singletons: SharedPreManager holds saved
 * preferences, DZConfigure holds the transport choice and the command header and footer of the
 * current job, and BrBluetooth and BrBle hold the two transports. Scanning, connecting and
 * printing run as tasks on the BrExecutorSearch and BrExecutorConn executors, so the calling
 * thread returns at once. writeToBlue replies with state -1 unless the selected transport is
 * connected, so connectToBlue must succeed before any print.
 */
package com.mivano.wh_print;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mivano.wh_print.TTS.TTSUtils;
import com.mivano.wh_print.bitmap.Base64BitmapUtil;
import com.mivano.wh_print.bitmap.BitmapTools;
import com.mivano.wh_print.bitmap.BitmapUtil;
import com.mivano.wh_print.bitmap.DZConfigure;
import com.mivano.wh_print.data.SharedPreManager;
import com.mivano.wh_print.http.WHHttpManager;
import com.mivano.wh_print.printer.BrBle;
import com.mivano.wh_print.printer.BrBluetooth;
import com.mivano.wh_print.printer.BrExecutorConn;
import com.mivano.wh_print.printer.BrExecutorRead;
import com.mivano.wh_print.printer.BrExecutorSearch;
import com.mivano.wh_print.printer.MivanoCommandPos;
import com.mivano.wh_print.printer.PageModeCommand;
import com.mivano.wh_print.printer.PrintInfo;
import com.mivano.wh_print.printer.StatusCallback;
import com.mivano.wh_print.printer.WHConnState;
import com.mivano.wh_print.printer.WHLog;
import com.mivano.wh_print.printer.WHPrintState;
import com.mivano.wh_print.printer.WHPrinterManager;
import com.mivano.wh_print.printer.WHPrinterModel;
import com.mivano.wh_print.printer.WHTools;
import com.mivano.wh_print.share.ShareData;
import com.mivano.wh_print.utils.WHFileTools;
import com.mivano.wh_print.utils.WHPaper;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WHPrint extends UniModule {
    private String TAG = "WHPrint";

    /**
     * Saves the feed length that writeToBlue appends after each print. writeToBlue replaces a
     * stored value of zero or less with 80 when it builds the footer.
     */
    @UniJSMethod(uiThread = false)
    public void setFeedPaperLength(int length) {
        SharedPreManager.getInstance().saveFeedPaperLength(length);
    }

    /**
     * Returns the stored value directly for synchronous JavaScript calls, and also reports it as
     * "type" with state 1 when a callback is given. getHalfCutter, getPrintAfterCutter and
     * getConnectType use the same return-and-callback pattern.
     */
    @UniJSMethod(uiThread = false)
    public int getFeedPaperLength(UniJSCallback callback) {
        int length = SharedPreManager.getInstance().getFeedPaperLength();
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("type", length);
            callback.invoke(obj);
        }
        return length;
    }

    /**
     * Only the value 1 turns half cutting on; any other number, such as 2 or -1, saves false.
     * writeToBlue reads this flag only when cut-after-print is enabled.
     */
    @UniJSMethod(uiThread = false)
    public void setHalfCutter(int length) {
        boolean isHalf = length == 1;
        SharedPreManager.getInstance().saveHalfCutter(isHalf);
    }

    @UniJSMethod(uiThread = false)
    public int getHalfCutter(UniJSCallback callback) {
        // Maps the saved boolean back to 1 or 0, so the value round-trips with setHalfCutter.
        boolean isHalf = SharedPreManager.getInstance().isHalfCutter();
        int type = isHalf ? 1 : 0;
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("type", type);
            callback.invoke(obj);
        }
        return type;
    }

    /**
     * Only 1 enables cutting after a print. When it is enabled, writeToBlue adds a SetCutter_1D56
     * command to the footer, with first argument 1 if half cutting is set and 0 otherwise.
     */
    @UniJSMethod(uiThread = false)
    public void setPrintAfterCutter(int length) {
        boolean isHalf = length == 1;
        SharedPreManager.getInstance().savePrintCutter(isHalf);
    }

    @UniJSMethod(uiThread = false)
    public int getPrintAfterCutter(UniJSCallback callback) {
        boolean isCutter = SharedPreManager.getInstance().isPrintCutter();
        int type = isCutter ? 1 : 0;
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("type", type);
            callback.invoke(obj);
        }
        return type;
    }

    /**
     * The value is passed unchanged to WHPrinterManager. The connect and print paths below choose
     * their transport from DZConfigure.isUseBLE, not from this argument.
     */
    @UniJSMethod(uiThread = false)
    public void setConnectType(int type) {
        WHPrinterManager.getInstance().setConnectType(type);
    }

    @UniJSMethod(uiThread = false)
    public int getConnectType(UniJSCallback callback) {
        // Reports 1 for BLE and 0 for classic Bluetooth, using the flag saved in SharedPreManager,
        // and also sends the raw boolean as "btype".
        boolean useBLE = SharedPreManager.getInstance().isUseBle();
        int type = useBLE ? 1 : 0;
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("type", type);
            obj.put("btype", useBLE);
            callback.invoke(obj);
        }
        return type;
    }

    /**
     * Pitch and speech rate are passed to TTSUtils without any range check here.
     */
    @UniJSMethod(uiThread = false)
    public void setPitch(float number) {
        TTSUtils.getInstance().setPitch(number);
    }

    @UniJSMethod(uiThread = false)
    public void setSpeechRate(float number) {
        TTSUtils.getInstance().setSpeechRate(number);
    }

    /**
     * Does nothing without a callback. State 1 means TTSUtils.isSuccess reported the speech engine
     * as ready.
     */
    @UniJSMethod(uiThread = false)
    public void speakState(UniJSCallback callback) {
        if (callback != null) {
            JSONObject obj = new JSONObject();
            boolean success = TTSUtils.getInstance().isSuccess();
            int state = success ? 1 : 0;
            obj.put("state", state);
            callback.invoke(obj);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopSpeak() {
        TTSUtils.getInstance().stopSpeak();
    }

    /**
     * If the engine is not ready, replies with state 0 and speaks nothing. If it is ready, the
     * text is handed to playText and no callback is invoked at all, so the caller hears about
     * failure only.
     */
    @UniJSMethod(uiThread = true)
    public void speakText(String text, UniJSCallback callback) {
        boolean success = TTSUtils.getInstance().isSuccess();
        if (!success) {
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 0);
                obj.put("msg", "");
                callback.invoke(obj);
            }
            return;
        }
        Log.i(TAG, "speakText: " + text);
        TTSUtils.getInstance().playText(text);

    }

    /**
     * Decodes only the part after the first comma, as in a "data:...;base64," string. Null input
     * gives null, and input without a comma makes split(...)[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Bitmap base642Bitmap(String base64String) {
        Bitmap bmp = null;
        if (base64String == null) {
            return bmp;
        }
        byte[] decode = Base64.decode(base64String.split(",")[1], Base64.DEFAULT);
        bmp = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        return bmp;
    }

    /**
     * Stops a classic scan in three steps. It sets the cancel flag so the scan loop can stop,
     * cancels adapter discovery if it is running, and shuts down the search executor so a queued
     * scan task does not start.
     */
    @UniJSMethod(uiThread = false)
    public void cancelSearchSPPDevices() {
        BrBluetooth.getmDefault().setCancelScanSPP(true);
        if (BrBluetooth.getmDefault().isDiscovering()) {
            BrBluetooth.getmDefault().cancelDiscovery();
        }
        BrExecutorSearch.shutdown();
    }

    /**
     * Runs a classic Bluetooth discovery for the given delay on the search executor. Each new
     * device goes out as a "myEventBlueSearch" global event, and the full list is sent to the
     * callback when the scan completes.
     */
    @UniJSMethod(uiThread = false)
    public void searchSPPDevices(long delay, UniJSCallback callback) {
        Activity activity = (Activity) mWXSDKInstance.getContext();
        if (activity != null) {
            Log.i(TAG, "searchSPPDevices: Activity是否为空:" + (activity == null));
        }
        // A discovery that is already running is not restarted; the caller gets state 2 and must
        // wait for it or call cancelSearchSPPDevices.
        if (BrBluetooth.getmDefault().isDiscovering()) {
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 2);
                obj.put("msg", "打印机正在扫描中..");
                callback.invoke(obj);
            }
            return;
        }
        // Only the two scan hooks are used; status and data-share notifications from the scan are
        // ignored.
        StatusCallback scanCallback = new StatusCallback() {
            @Override
            public void onCallback(int status, String message) {

            }

            @Override
            public void onScanBluetoothDevice(List<BluetoothDevice> deviceList) {
                if (callback != null) {
                    // Each device becomes an object with "name" and "mac". Two printers found give
                    // a two-element array, sent once with state WH_SearchComplete.
                    JSONArray jsonArray = new JSONArray();
                    JSONObject obj = new JSONObject();
                    int size = deviceList.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject item = new JSONObject();
                        item.put("name", deviceList.get(i).getName());
                        item.put("mac", deviceList.get(i).getAddress());
                        jsonArray.add(item);
                    }

                    // "devices" holds the array serialized to a JSON string, not a nested array,
                    // so the page must parse it.
                    String json = jsonArray.toString();
                    obj.put("state", WHConnState.WH_SearchComplete.getCode());
                    obj.put("devices", json);
                    callback.invoke(obj);

                }
            }

            @Override
            public void onScanBluetoothDeviceOne(BluetoothDevice device) {
                // Per-device results are delivered only through fireGlobalEventCallback, with
                // code, msg, name and mac. The event fires only when a callback was passed;
                // otherwise the device is just logged.
                if (callback != null) {
                    JSONObject obj = new JSONObject();
                    WHConnState state = WHConnState.WH_SearchNewDevices;
                    obj.put("state", state.getCode());
                    obj.put("name", device.getName());
                    obj.put("mac", device.getAddress());

                    Map<String, Object> param = new HashMap<>();
                    param.put("code", state.getCode());
                    param.put("msg", state.getMessage());
                    param.put("name", device.getName());
                    param.put("mac", device.getAddress());
                    mUniSDKInstance.fireGlobalEventCallback("myEventBlueSearch", param);

                } else {
                    WHLog.i(TAG, "onScanBluetoothDeviceOne()-->callback is null");
                }
            }

            @Override
            public void onDataShare(ShareData data) {

            }
        };


        // ScanDeviceList runs off the calling thread and returns false if the scan could not start
        // or failed, in which case the callback receives state 0.
        BrExecutorSearch.init().execute(() -> {
            boolean result = BrBluetooth.getmDefault().ScanDeviceList(delay, scanCallback);
            if (!result && callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 0);
                obj.put("msg", "");
                callback.invoke(obj);
            }
        });
    }

    /**
     * The full set requested at once by requestPermissions. Any single entry can be checked with
     * checkedSelfPermission.
     */
    public static String[] permissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.INTERNET"
    };

    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult, so results can be
     * matched to this module's request.
     */
    final int REQUEST_CODE = 11111;

    /**
     * Sets the cancel flag on WHPrinterManager. The send loop in writeToBlue resets and polls the
     * per-transport cancel flags on BrBle and BrBluetooth.
     */
    @UniJSMethod(uiThread = true)
    public void cancelPrint() {
        WHPrinterManager.getInstance().setCancelPrint(true);
    }

    /**
     * Whatever the request code, the result is always passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Looks in the app cache directory, joining it with fileName by a single "/". Returns true
     * only if WHFileTools could read data from that path, meaning a non-null result.
     */
    @UniJSMethod(uiThread = false)
    public boolean checkUpFile(String fileName) {
        WHLog.i(TAG, fileName);
        String filePath = mWXSDKInstance.getContext().getCacheDir().toString() + "/" + fileName;
        WHLog.i(TAG, filePath);
        return WHFileTools.readDataFile(mWXSDKInstance.getContext(), filePath) != null;
    }

    /**
     * Starts WHHttpManager listening on the given port; the callback is handed over to it, and any
     * replies come from there.
     */
    @UniJSMethod(uiThread = true)
    public void httpStart(int port, UniJSCallback callback) {
        WHHttpManager.getInstance().ListenPort(port, callback);
    }

    @UniJSMethod(uiThread = true)
    public void httpStop() {
        WHHttpManager.getInstance().closeListen();
    }

    /**
     * Reports state 1 while WHHttpManager says it is running and 0 otherwise; nothing is returned
     * without a callback.
     */
    @UniJSMethod(uiThread = true)
    public void httpRun(UniJSCallback callback) {
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", WHHttpManager.getInstance().isRun() ? 1 : 0);
            callback.invoke(obj);
        }
    }

    @UniJSMethod(uiThread = true)
    public void httpSetDebugPath() {
        WHHttpManager.getInstance().setDebugPathState(true);
    }

    /**
     * Sets the directory WHHttpManager uses for its cnchar data. loadHttpData sets the same value
     * from the app's file path.
     */
    @UniJSMethod(uiThread = true)
    public void httpFilePath(String path) {
        WHHttpManager.getInstance().setCnCharPath(path);
    }

    /**
     * Rewrites the URL through the SDK's "file" scheme to get a local path, then appends
     * "cnchar-data/" to it directly. The rewritten path must therefore already end with a
     * separator.
     */
    @UniJSMethod(uiThread = true)
    public void loadHttpData() {
        String wwwUrl = "";
        Uri uri = mUniSDKInstance.rewriteUri(Uri.parse(wwwUrl), "file");
        Log.i(TAG, "loadHttpData: " + uri.getPath());
        String parent = uri.getPath();

        WHHttpManager.getInstance().setCnCharPath(parent + "cnchar-data/");
    }


    /**
     * Asks for every entry in permissions at once with REQUEST_CODE. Without a context it does
     * nothing, and the context is assumed to be an Activity.
     */
    @UniJSMethod(uiThread = true)
    public void requestPermissions() {
        if (mUniSDKInstance.getContext() != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionControler.requestPermissions(activity, permissions, REQUEST_CODE);
        }
    }

    @UniJSMethod(uiThread = true)
    public void checkedSelfPermission(String permission, UniJSCallback callback) {
        boolean success = false;
        if (mUniSDKInstance.getContext() != null) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            int SDK_INT = Build.VERSION.SDK_INT;
            // Before API 23 (M) permissions are granted at install time, so any permission counts
            // as held. From M onward the Activity's own check decides.
            success = SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            // Runtime Bluetooth permissions only exist on Android 12 and later
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (permission.equals("android.permission.BLUETOOTH_SCAN") || permission.equals("android.permission.BLUETOOTH_CONNECT") || permission.equals("android.permission.BLUETOOTH_ADVERTISE")) {
                    success = true;
                }
            }
        }
        // State 1 means granted. A missing context also leads to state 0.
        if (callback != null) {
            JSONObject object = new JSONObject();
            object.put("state", success ? 1 : 0);
            callback.invoke(object);
        }
    }

    /**
     * Routes status changes from both transports to the same "myEvent" global event with "code"
     * and "msg". The page therefore sees connection events from BLE and classic Bluetooth through
     * one listener. Each call replaces the callbacks set by an earlier call.
     */
    @UniJSMethod(uiThread = true)
    public void ListenToBlue(UniJSCallback callback) {
        BrBle.getmDefault().setCallback(new StatusCallback() {
            @Override
            public void onCallback(int status, String message) {
                Map<String, Object> param = new HashMap<>();
                param.put("code", status);
                param.put("msg", message);
                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }

            @Override
            public void onScanBluetoothDevice(List<BluetoothDevice> deviceList) {

            }

            @Override
            public void onScanBluetoothDeviceOne(BluetoothDevice device) {

            }

            @Override
            public void onDataShare(ShareData data) {

            }
        });
        BrBluetooth.getmDefault().setCallback(new StatusCallback() {
            @Override
            public void onCallback(int connState, String message) {
                Map<String, Object> param = new HashMap<>();
                param.put("code", connState);
                param.put("msg", message);

                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }

            @Override
            public void onScanBluetoothDevice(List<BluetoothDevice> deviceList) {

            }

            @Override
            public void onScanBluetoothDeviceOne(BluetoothDevice device) {

            }

            @Override
            public void onDataShare(ShareData data) {

            }
        });
    }

    /**
     * Closes both transports regardless of which is in use, then shuts down the connection and
     * read executors. Any connect or print task still queued on them will not start.
     */
    @UniJSMethod(uiThread = true)
    public void closeBlue() {
        BrBluetooth.getmDefault().closeConnection();
        BrBle.getmDefault().closeConnection();
        BrExecutorConn.shutdown();
        BrExecutorRead.shutdown();
    }

    /**
     * Opens a connection to deviceId on the transport selected in DZConfigure, on the connection
     * executor. A missing deviceId replies with state 0 at once.
     */
    @UniJSMethod(uiThread = true)
    public void connectToBlue(JSONObject json, UniJSCallback callback) {
        Object deviceIdValue = json.get("deviceId");
        if (deviceIdValue==null){
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 0);
                obj.put("msg", "deviceId为空");
                callback.invoke(obj);
            }
            return;
        }

        // Only classic Bluetooth refuses a second attempt while one is in progress, replying with
        // WH_Connect_Doing. BLE has no such guard here.
        if (!DZConfigure.instance().isUseBLE()) {
            if (BrBluetooth.getmDefault().isConnecting()) {
                WHLog.i(TAG, "打印机正在连接中，退出当前的新链接");
                if (callback != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("state",  WHConnState.WH_Connect_Doing.getCode());
                    obj.put("msg", "正在连接中。。。");
                    callback.invoke(obj);
                }
                return;
            }
        }
        String deviceId = json.get("deviceId").toString();
        BrExecutorConn.init().execute(() -> {
            JSONObject obj = new JSONObject();
            boolean result = false;
            BluetoothDevice btDevice = null;
            obj.put("deviceId", deviceId);
            // The transport is chosen when the task runs, not when the method is called, so a
            // change to DZConfigure in between takes effect.
            if (DZConfigure.instance().isUseBLE()) {
                result = BrBle.getmDefault().openConnection(deviceId);
                btDevice = BrBle.getmDefault().getBtDevice();
            } else {
                result = BrBluetooth.getmDefault().OpenBluetoothSPPPort(deviceId);
                btDevice = BrBluetooth.getmDefault().getBtDevice();
            }
            // After a successful open, the reply carries the model name and code and the paper-out
            // flag as reported by WHPrinterManager at that moment. The device name is added only
            // when the transport returned a device.
            if (result) {
                boolean paperOut = WHPrinterManager.getInstance().isPaperOut();
                WHPrinterModel printerModel = WHPrinterManager.getInstance().getPrinterModel();
                obj.put("state", WHConnState.WH_Connect_Success.getCode());
                obj.put("msg", "");
                obj.put("model", printerModel.getMessage());
                obj.put("modelCode", printerModel.getCode());
                obj.put("paperOut", paperOut);
                if (btDevice != null) {
                    obj.put("deviceName", btDevice.getName());
                }
            } else {
                obj.put("state", 0);
                obj.put("msg", "");
            }
            if (callback != null) {
                callback.invoke(obj);
            }
        });

    }

    /**
     * Returns the connection value from WHPrinterManager as an int. The callback always carries
     * state 1, with that value under "isConn".
     */
    @UniJSMethod(uiThread = false)
    public int checkedIsConnect(UniJSCallback callback) {
        int connect = WHPrinterManager.getInstance().isConnected();
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("isConn", connect);
            callback.invoke(obj);
        }
        return connect;
    }

    /**
     * Sends the model code under "hexCode", while connectToBlue sends the same getCode value as
     * "modelCode".
     */
    @UniJSMethod(uiThread = true)
    public void readPrinterInfo(UniJSCallback callback) {
        WHPrinterModel printerModel = WHPrinterManager.getInstance().getPrinterModel();
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("model", printerModel.getMessage());
            obj.put("hexCode", printerModel.getCode());
            callback.invoke(obj);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getVersion(UniJSCallback callback) {
        String version = WHTools.getAppVersionName(mWXSDKInstance.getContext());
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("version", version);
            callback.invoke(obj);
        }
    }

    /**
     * Reflects only the classic Bluetooth transport. A BLE connection in progress is not reported
     * here.
     */
    @UniJSMethod(uiThread = false)
    public boolean isConnecting() {
        return BrBluetooth.getmDefault().isConnecting();
    }

    @UniJSMethod(uiThread = false)
    public int checkedPrinterIsConnect() {
        return WHPrinterManager.getInstance().isConnected();
    }

    /**
     * Scales the height by the width ratio and truncates. For example, 800×600 scaled to width 384
     * gives 600 × 0.48 = 288. With oldWidth 0 the double division gives infinity or NaN, which the
     * int cast turns into Integer.MAX_VALUE or 0.
     */
    @UniJSMethod(uiThread = true)
    public void getHeight(int oldWidth, int oldHeight, int newWidth, UniJSCallback callback) {

        int height = (int) (oldHeight * ((double) newWidth / oldWidth));
        if (callback != null) {
            JSONObject object = new JSONObject();
            object.put("height", height);
            object.put("state", 1);
            callback.invoke(object);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getBitmapHeight(int oldWidth, int oldHeight, UniJSCallback callback) {
        // Same as getHeight with the width fixed at 384. For example, 768×1000 gives 1000 × 0.5 =
        // 500.
        int width = 384;
        int height = (int) (oldHeight * ((double) width / oldWidth));
        if (callback != null) {
            JSONObject obj = new JSONObject();
            obj.put("height", height);
            obj.put("state", 1);
            callback.invoke(obj);
        }
    }

    /**
     * Decodes a base64 image, optionally rotates it, and rescales it to canvasWidth, keeping its
     * aspect ratio. It sends the result back as base64 with the final width and height. Missing
     * base64, a missing canvasWidth or a width that rounds to 0 or less each reply with state 0
     * before any decoding.
     */
    @UniJSMethod(uiThread = true)
    public void getGrayBitmap(JSONObject json, UniJSCallback callback) {
        Log.i(TAG, "getGrayBitmap");
        Object base64 = json.get("base64");
        if (base64 == null) {
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 0);
                obj.put("msg", "");
                callback.invoke(obj);
            }
            return;
        }
        Object canvasWidth = json.get("canvasWidth");
        if (canvasWidth == null) {
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 0);
                obj.put("msg", "canvasWidth为空");
                callback.invoke(obj);
            }
            return;
        }
        // canvasWidth may be fractional and is rounded, so "383.6" becomes 384. A non-numeric
        // string makes Float.parseFloat throw NumberFormatException.
        String canvasWidthText = json.get("canvasWidth").toString();
        int targetWidth = 0;

        if (canvasWidthText.isEmpty()) {
            targetWidth = 0;
        } else {
            float v = Float.parseFloat(canvasWidthText);
            targetWidth = Math.round(v);
        }

        if (targetWidth <= 0) {
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 0);
                obj.put("msg", "canvasWidth为0");
                callback.invoke(obj);
            }
            return;
        }

        String base64Text = json.get("base64").toString();

        // With a "data:" prefix, the part after the comma is decoded, and PNG output is chosen
        // only if the prefix mentions "png". Without a comma, the whole text is decoded and the
        // result is re-encoded with bitmapToBase64.
        String[] base64Array = base64Text.split(",");
        Bitmap bitmap = null;
        boolean isPng = false;
        if (base64Array.length > 1) {
            isPng = base64Array[0].contains("png");
            Log.i(TAG, "getGrayBitmap: base64String  " + base64Array[1]);
            bitmap = Base64BitmapUtil.base64ToBitmap(base64Array[1]);
        } else {
            bitmap = Base64BitmapUtil.base64ToBitmap(base64Text);
        }
        // rotation counts quarter turns, so 1 rotates by 90 degrees and 3 by 270. It must be an
        // integer string, since Integer.parseInt throws on "1.5".
        int rotation = 0;
        Object rotationValue = json.get("rotation");
        if (rotationValue != null) {
            String rotationText = rotationValue.toString();
            if (!rotationText.isEmpty()) {
                rotation = Integer.parseInt(rotationText);
            }
        }
        if (rotation != 0) {
            int degree = 90 * rotation;
            Log.i(TAG, "" + degree);
            bitmap = BitmapUtil.getRotateBitmap(bitmap, degree);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Height follows the width ratio after rotation. A 600×800 bitmap at target 384 gives
        // scale 0.64 and height 512. Compression is skipped when the size already matches.
        double scale = (double) targetWidth / width;
        int targetHeight = (int) (height * scale);
        if (width != targetWidth || height != targetHeight) {
            bitmap = BitmapUtil.compressBitmap(bitmap, targetWidth, targetHeight);
            Log.i(TAG, "");
        }
        Log.i(TAG, "getGrayBitmap: " + width + height + targetWidth + targetHeight);

        // Width and height in the reply are the target values, which are the dimensions passed to
        // compressBitmap.
        if (callback != null) {
            String base64Str = "";
            if (isPng) {
                base64Str = Base64BitmapUtil.bitmapToBase64Png(bitmap);
            } else {
                base64Str = Base64BitmapUtil.bitmapToBase64(bitmap);
            }

            JSONObject obj = new JSONObject();
            obj.put("state", 1);
            obj.put("base64", base64Str);
            obj.put("width", targetWidth);
            obj.put("height", targetHeight);
            callback.invoke(obj);
        }
    }

    /**
     * Builds the printer command header and footer in the DZConfigure singleton from the job
     * settings, then decodes, rasterizes and sends the images on the connection executor. Each
     * copy sends header, raster chunks and footer in that order. The callback can fire several
     * times per job: on paper out, after each copy, on cancel or on failure.
     */
    @UniJSMethod(uiThread = true)
    public void writeToBlue(JSONObject json, UniJSCallback callback) {

        PrintInfo printInfo = WHPrintTools.getPrintInfo(json);
        int level = printInfo.getLevel();
        // A stored feed length of 0 or less, as when none was ever saved, falls back to 80 for
        // every feed command in the footer.
        int feedPaperLength = SharedPreManager.getInstance().getFeedPaperLength();
        if (feedPaperLength <= 0) {
            feedPaperLength = 80;
        }
        // The connection check uses the same DZConfigure flag that later picks which transport
        // writes the bytes. A disconnected transport replies with state -1 and leaves the header
        // and footer untouched.
        boolean isBLE = DZConfigure.instance().isUseBLE();
        if (isBLE) {
            if (!BrBle.getmDefault().isConnected()) {
                if (callback != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("state", -1);
                    obj.put("msg", "");
                    callback.invoke(obj);
                }
                return;
            }
        } else {
            if (!BrBluetooth.getmDefault().isConnected()) {
                if (callback != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("state", -1);
                    obj.put("msg", "");
                    callback.invoke(obj);
                }
                return;
            }
        }
        // Header and footer live in a shared singleton, so they are cleared before each job. The
        // task below reads them only when it runs, and another job must not rebuild them before
        // that.
        DZConfigure.instance().clearFooterData();
        DZConfigure.instance().clearHeaderData();
        DZConfigure.instance().addCMDToHeader(new byte[]{});


        // This check comes after the reset, so an empty job also leaves an empty header and footer
        // behind.
        if (printInfo.getBase64String().isEmpty()) {
            if (callback != null) {
                JSONObject obj = new JSONObject();
                obj.put("state", 0);
                obj.put("msg", "");
                callback.invoke(obj);
            }
            return;
        }

        DZConfigure.instance().setImageType(printInfo.getImageType());
        DZConfigure.instance().setBitmapRotate(printInfo.getBitmapRotate());

        // Density outside 1–8 falls back to 4, so both 0 and 9 become 4.
        if (level > 8 || level <= 0) {
            level = 4;
        }
        // The density command is sent only in label mode when getSendCMD_Level is 1; in receipt
        // mode an empty array is added instead.
        if (printInfo.getSendCMD_Level() == 1) {
            if (printInfo.getPrintLabel() == 1) {
                DZConfigure.instance().addCMDToHeader(new byte[]{0x1F, 0x55, 0x39, (byte) level});
            } else {
                DZConfigure.instance().addCMDToHeader(new byte[]{});
            }
        }
        DZConfigure.instance().setBitmapSendHeight(printInfo.getPrintLineHeight());
        DZConfigure.instance().setPrintLevel(level);
        // Any non-zero print width selects a 576-dot maximum, zero selects 384. Label mode then
        // overrides this with the label width.
        if (printInfo.getPrintWidth() != 0) {
            DZConfigure.instance().setMaxBitmapWidth(576);
        } else {
            DZConfigure.instance().setMaxBitmapWidth(384);
        }
        // Label mode sets paper type, copy count, page mode, direction and a print area of
        // labelWidth × labelHeight at 0,0, and ends the page with PrintAndFeedPaper_0C. The copy
        // count is sent to the printer here, which is why the send loop below runs once for
        // labels.
        if (printInfo.getPrintLabel() == 1) {
            if (DZConfigure.instance().getPrinterModel() == WHPrinterModel.WH_Model_M28) {
                int labelWidth = printInfo.getLabelWidth();
                if (labelWidth < 384) {
                    // Centres narrower labels on the M28. Half the unused width is rounded up to a
                    // multiple of 8 and one is added: for a 300-wide label, (84/2 + 7)/8 + 1 = 7.
                    int leftMargin = ((384 - labelWidth) / 2 + 7) / 8 + 1;
                    DZConfigure.instance().addCMDToHeader(PageModeCommand.SetLeftMargin_1F5513_noTip(leftMargin));
                }
                DZConfigure.instance().addCMDToHeader(PageModeCommand.SetFeedBeforePrint_1E48(60));
            }

            DZConfigure.instance().addCMDToHeader(PageModeCommand.SelectPaperType_1B6330(printInfo.getPrintLabelPaperType()));
            DZConfigure.instance().addCMDToHeader(PageModeCommand.SetPrintTimes_1F5538(printInfo.getTimes()));
            DZConfigure.instance().addCMDToHeader(PageModeCommand.SelectPageMode_1B4C());
            DZConfigure.instance().addCMDToHeader(PageModeCommand.SelectPrintDirection_1B54(0));
            DZConfigure.instance().addCMDToHeader(PageModeCommand.DeleteBuffer_18());
            DZConfigure.instance().addCMDToHeader(PageModeCommand.SetPageModePrintArea_1B57(
                    0, 0,
                    printInfo.getLabelWidth(),
                    printInfo.getLabelHeight()
            ));
            DZConfigure.instance().addCMDToHeader(PageModeCommand.SetAbsolutePrintPos_1B24_1D24(0, 0));
            DZConfigure.instance().addCMDToFooter(PageModeCommand.PrintAndFeedPaper_0C());
            DZConfigure.instance().setMaxBitmapWidth(printInfo.getLabelWidth());

            if (printInfo.getPrintLabelPaperType() == WHPaper.Paper_Continuous.getCode()) {
                //连续纸打印加走纸命令
                DZConfigure.instance().addCMDToFooter(MivanoCommandPos.PrintAndFeedPaper_1B4A(feedPaperLength));
                // Continuous paper gets two feeds of feedPaperLength, so the default 80 feeds 160
                // in all before any cut.
                DZConfigure.instance().addCMDToFooter(MivanoCommandPos.PrintAndFeedPaper_1B4A(feedPaperLength));
                if (SharedPreManager.getInstance().isPrintCutter()) {
                    if (SharedPreManager.getInstance().isHalfCutter()) {
                        DZConfigure.instance().addCMDToFooter(MivanoCommandPos.SetCutter_1D56(1, 0));
                    } else {
                        DZConfigure.instance().addCMDToFooter(MivanoCommandPos.SetCutter_1D56(0, 0));
                    }
                }
            }
        } else {
            // Receipt mode selects paper type 0 and normal mode, then adds a single feed and the
            // optional cut after the image.
            DZConfigure.instance().addCMDToHeader(PageModeCommand.SelectPaperType_1B6330(0));
            DZConfigure.instance().addCMDToHeader(PageModeCommand.SelectNormalMode_1B53());
            DZConfigure.instance().addCMDToFooter(MivanoCommandPos.PrintAndFeedPaper_1B4A(feedPaperLength));
            if (SharedPreManager.getInstance().isPrintCutter()) {
                if (SharedPreManager.getInstance().isHalfCutter()) {
                    DZConfigure.instance().addCMDToFooter(MivanoCommandPos.SetCutter_1D56(1, 0));
                } else {
                    DZConfigure.instance().addCMDToFooter(MivanoCommandPos.SetCutter_1D56(0, 0));
                }
            }
        }
        // Everything below runs on the connection executor. Failures are reported through the
        // callback, since the method has already returned.
        BrExecutorConn.init().execute(() -> {
            List<Byte> header = DZConfigure.instance().getCMDHeader();
            List<Byte> footer = DZConfigure.instance().getCMDFooter();
            List<Bitmap> list = new ArrayList<>();
            //转化Bitmap数据
            List<byte[]> bytesList = new ArrayList<>();
            // Each base64 entry must decode to a bitmap. One failed entry stops the whole job with
            // state 0 before anything is sent, so no partial print happens.
            for (String base64String : printInfo.getBase64StringArray()) {
                Bitmap bitmap = null;
                try {
                    bitmap = Base64BitmapUtil.base64ToBitmap(base64String);
                } catch (Exception e) {
                    WHLog.i("", base64String);
                }
                if (bitmap == null) {
                    JSONObject obj = new JSONObject();
                    obj.put("state", 0);
                    obj.put("msg", "图片数据转换为空");
                    if (callback != null) {
                        callback.invoke(obj);
                    }
                    return;
                }
                list.add(bitmap);
            }
            //拼接数据
            byte[] headerBytes = BitmapUtil.ListByteToBytes(header);
            // The send list is one header block, the raster chunks from DZPrintBitmap for all
            // images in order, and one footer block. Each block is written as its own buffer.
            List<byte[]> rasterBytes = BitmapTools.DZPrintBitmap(list);
            byte[] footerBytes = BitmapUtil.ListByteToBytes(footer);
            bytesList.add(headerBytes);
            bytesList.addAll(rasterBytes);
            bytesList.add(footerBytes);
            JSONObject obj = new JSONObject();
            int num = printInfo.getTimes();
            if (bytesList.size() <= 0) {
                obj.put("state", 0);
                obj.put("msg", "打印数据转换为空");
                if (callback != null) {
                    callback.invoke(obj);
                }
                return;
            }
            // Receipts repeat the whole send list getTimes() times, while labels send it once
            // because the copy count is already in the header.
            if (printInfo.getPrintLabel() == 1) {
                num = 1;
            }
            // Both transport cancel flags are reset before sending, so a cancel from an earlier
            // job does not stop this one.
            BrBle.getmDefault().setCancelPrint(false);
            BrBluetooth.getmDefault().setCancelPrint(false);

            int status = 0;
            boolean done = false;
            for (int i = 0; i < num; i++) {
                // Paper out is only reported through the callback; sending still goes ahead.
                // Before each copy the task also waits while the motor runs, leaving early only if
                // the active transport has been cancelled.
                if (WHPrinterManager.getInstance().isPaperOut()) {
                    if (callback != null) {
                        WHPrintState printState = WHPrintState.WH_Print_PaperOut;
                        obj.put("state", printState.getCode());
                        obj.put("msg", printState.getMessage());
                        callback.invoke(obj);
                    }
                }
                // Wait for the motor to stop unless printing was cancelled
                while (WHPrinterManager.getInstance().isMotorRun()) {
                    if (isBLE) {
                        if (BrBle.getmDefault().isCancelPrint()) {
                            break;
                        }
                    } else {
                        if (BrBluetooth.getmDefault().isCancelPrint()) {
                            break;
                        }
                    }
                }
                // Every buffer is followed by a 1 ms pause. A status other than 1 stops the rest
                // of this copy and sets done, so later copies are skipped too.
                for (byte[] b : bytesList) {
                    if (isBLE) {
                        status = BrBle.getmDefault().writeBuffer(b, 0, b.length, 0);
                    } else {
                        status = BrBluetooth.getmDefault().writeBuffer(b, 0, b.length, 0);
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (status != 1) {
                        done = true;
                        break;
                    }
                }
                // The same JSON object is reused for every reply. State 1 reports the copy index
                // from zero with "total", and "printAll" is true only after the last copy. Status
                // 2 means the user cancelled; any other status becomes state 0.
                if (callback != null) {
                    if (status == 1) {
                        obj.put("state", status);
                        obj.put("msg", "打印数据成功");
                        obj.put("index", i);
                        obj.put("total", num);
                        if (i == (num - 1)) {
                            obj.put("printAll", true);
                        } else {
                            obj.put("printAll", false);
                        }
                    } else if (status == 2) {
                        obj.put("state", status);
                        obj.put("msg", "用户取消打印");
                    } else {
                        obj.put("state", 0);
                        obj.put("msg", "");
                        // After a write failure the read executor is shut down as well as the job
                        // being stopped.
                        BrExecutorRead.shutdown();
                    }
                    callback.invoke(obj);
                }
                // done is set only by a failed or cancelled write, so a normal run goes through
                // all num copies.
                if (done) {
                    break;
                }
            }
        });
    }
}
