/*
 * Drives a printer link over a Bluetooth RFCOMM socket, on top of the BrPrinter base that holds
 * the read buffer, the callbacks and the cancel flags. A scan starts adapter discovery and
 * collects devices into mListSearch through a broadcast receiver, then busy-waits and reports the
 * list. A connect first bonds an unbonded device, polling its bond state for up to 20 s. It then
 * opens the socket synchronously and polls the resulting state for up to 8 s. On success a
 * background read loop feeds incoming bytes to the base class. The socket, its streams and
 * connectState are shared by the caller's thread, the read loop and the close methods.
 */
package com.mivano.wh_print.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Printer port over a Bluetooth RFCOMM socket. It holds one socket and its two streams, and tracks
 * progress in connectState, where only STATE_CONNECTED counts as connected. One receiver listens
 * for bond and discovery broadcasts while a scan or connect runs.
 */
public class BrBluetooth extends BrPrinter implements BrInterface {
    private static final String TAG = BrBluetooth.class.getSimpleName();

    /**
     * Service UUID used by the fallback insecure socket in openConnection and by the service check
     * in isSppDevice.
     */
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Context context;
    private BluetoothAdapter btAdapter;
    private BluetoothSocket btSocket;
    private BluetoothDevice btDevice;
    /**
     * Filled by CommandReceiver on ACTION_FOUND and cleared at the start of each scan; the
     * contains check keeps an address from being listed twice.
     */
    private List<BluetoothDevice> mListSearch;
    /**
     * Address of the device being bonded or connected. The receiver compares bond events against
     * it, so only the target's BOND_NONE sets boundFail. Both close methods reset it to null.
     */
    private String mBluetoothAddress;
    /**
     * Set by initReceiver; closeReceiver unregisters only while it is true, so a second close does
     * not unregister twice.
     */
    private boolean mReceiverTag = false;     //广播接受器状态
    private boolean btSupport; // 是否支持蓝牙模块
    /**
     * Set when openConnection catches an exception and cleared before each attempt; the wait loop
     * in OpenBluetoothSPPPort polls it.
     */
    private boolean connectThreadFail = false;
    /**
     * Taken from the socket once connected and set to null by the close methods. Readers copy it
     * to a local first, so a close on another thread cannot null it between the check and the
     * read.
     */
    private InputStream is = null;
    private OutputStream os = null;
    private boolean retStatus = false;
    /**
     * Holds one of the base's STATE_ values; the read loop runs only while it equals
     * STATE_CONNECTED.
     */
    private int connectState;
    /**
     * Set by the receiver when the target device's bond drops to BOND_NONE, and reset at the start
     * of each connect.
     */
    private boolean boundFail = false;

    /**
     * Null whenever no receiver is registered; initReceiver builds a new one only in that case.
     */
    private BroadcastReceiver cmdReceiver = null;

    private static volatile BrBluetooth mDefault = null;
    /**
     * Returns null until getmDefault(Context) has run once; the public constructor does not set
     * the shared instance.
     */
    public static BrBluetooth getmDefault() {
        return mDefault;
    }
    /**
     * Builds the shared instance on the first call with the application context; later calls
     * ignore the context passed in.
     */
    public static BrBluetooth getmDefault(Context context) {
        if (mDefault == null) {
            mDefault = new BrBluetooth(context.getApplicationContext());
        }

        return mDefault;
    }
    /**
     * Constructor. Prepares a new Bluetooth printer session.
     * @param context The Context
     */
    public BrBluetooth(Context context) {
        this.context = context.getApplicationContext();
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // btSupport stays false on hardware without an adapter, and isBTEnabled then returns
        // false.
        btSupport = btAdapter != null; // 是否支持蓝牙模块

        mListSearch = new ArrayList<>();

        // STATE_NONE is the same state that closeConnection and a failed connect set.
        setConnectState(STATE_NONE);
        // Registering here means bond broadcasts are heard from construction on, not only while a
        // connect runs.
        initReceiver(context);
    }


    public boolean isConnected() {
        return (connectState == STATE_CONNECTED);
    }


    /**
     * Searches for Bluetooth devices for the given time and reports
     * the found devices to the callback.
     *
     * @return false if Bluetooth is disabled or a discovery is already running
     */
    public boolean ScanDeviceList(long timeout, StatusCallback callback) {
        // A running discovery makes this call return false at once rather than restart it.
        if (!isBTEnabled()) return false;
        if (isDiscovering()) {
            return false;
        }

        // The callback is kept in the base and used both per device found and for the final list.
        setBTSearchCallback(callback);

        if (isDiscovering()) {
            cancelDiscovery();
        }
        mListSearch.clear();

        // Unregistering and then registering again leaves a single, fresh receiver for this scan.
        closeReceiver();
        initReceiver(context);

        /* Discover */
        doDiscovery();

        // Clears any earlier cancel so it cannot end this scan at once; setting the flag from
        // another thread ends the wait early.
        setCancelScanSPP(false);
        // Busy-waits on the calling thread for up to timeout milliseconds, or until
        // isCancelScanSPP() turns true. A call from the main thread blocks it for the whole wait.
        long time = SystemClock.elapsedRealtime();
        // For example, with a timeout of 5000 the loop exits on the first pass after 5000 ms have
        // elapsed.
        while (!(isCancelScanSPP())) {
            if ((SystemClock.elapsedRealtime() - time) > timeout) {
                break;
            }
        }
        // Reports the whole list even when it is empty; each device was already reported once as
        // it was found.
        SendCallbackBluetoothList(mListSearch);
        cancelDiscovery();
        // Bond events that arrive after the scan are not heard until initReceiver runs again.
        closeReceiver();
        return true;
    }

    /**
     * Connect bluetooth device
     * @param strmac mac address
     * @return Whether the connection is successfully(false means failure)
     */
    public synchronized boolean OpenBluetoothSPPPort(String strmac) {
        // The base's connecting flag covers the whole attempt, and the finally block clears it
        // even if getRemoteDevice throws on a malformed address.
        setConnecting(true);
        try {
            return OpenBluetoothSPPPort(btDevice = btAdapter.getRemoteDevice(strmac));
        } finally {
            setConnecting(false);
        }
    }

    /**
     * Connect Bluetooth device
     * @param device device
     * @return Whether the connection is successfully(false means failure)
     */
    public boolean OpenBluetoothSPPPort(BluetoothDevice device) {
        if (null == device) {
            SendState(BrState.bt_ConnectError, "Bluetooth Device is null");
            return false;
        }
        // The receiver must be registered before bonding, or a rejected bond never sets boundFail
        // and the later wait cannot stop early.
        initReceiver(context);
        setBoundFail(false);

        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            SendState(BrState.bt_Connecting, "Device(" + device.getAddress() + ")No bonded,try to bond");
            PairedDevice(device);
            try {
                // Gives the stack time to leave BOND_NONE; if the first poll still sees BOND_NONE,
                // the loop below ends at once.
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            long bondStart = SystemClock.elapsedRealtime();
            // Busy-polls for up to 20000 ms. It ends when the device becomes bonded, when the
            // state falls back to BOND_NONE after a rejected or failed bond, or on timeout while
            // still bonding.
            do {
                // Fetched again on each pass so the bond state is read fresh.
                device = btAdapter.getRemoteDevice(device.getAddress());
                WHLog.d(TAG, "读取配对状态---》" + device.getBondState());

                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    WHLog.d(TAG, "已配对--》跳出循环");
                    break;
                }
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    break;
                }
            } while ((SystemClock.elapsedRealtime() - bondStart) <= 20000);
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            SendState(BrState.bt_Connecting, "Bluetooth Device is Paring");
        }


        // Only a bonded device is connected; any other final state falls through to return false.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            SendState(BrState.bt_Connecting, "Device(" + device.getAddress() + ")Try to Connecting");
            // openConnection blocks until the socket connects or fails, so the loop usually
            // decides on its first pass. If it returns early on an invalid address or a null
            // device, neither flag is set and the loop runs the full 8000 ms before returning
            // false.
            openConnection(device.getAddress());
            long time = SystemClock.elapsedRealtime();
            do {
                if (isConnected()) {
                    WHLog.d(TAG, "new connecting to connected");
                    return true;
                }

                if (isConnectThreadFail()) {
                    return false;
                }

                if (isBoundFail()) {
                    WHLog.d(TAG, "配对失败--》跳出循环");
                    return false;
                }

            } while ((SystemClock.elapsedRealtime() - time) <= 8000);

        }

        return false;
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    /**
     * Connect bluetooth device
     * @return Whether the connection is successfully(false means failure)
     */
    private boolean openConnection(String strmac) {
        // Cleared so that a later read failure goes through closeConnection and reports
        // bt_ReadDataError.
        setbCloseNotTip(false);
        mBluetoothAddress = strmac;

        // Android advises cancelling discovery before connecting, because discovery slows a
        // connection down.
        if (isDiscovering()) {
            cancelDiscovery();
        }

        WHLog.d(TAG, "StartConnection");
        if (btAdapter == null) {
            closeReceiver();
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(strmac)) {
            WHLog.e(TAG, " mac address error");
            closeReceiver();
            return false;
        }
        // Any open or half-open socket is dropped before a new one is made. closeConnection sends
        // bt_DisConnected only when a socket existed.
        if (isConnected()) {
            closeConnection();
        }
        if (getConnectState() == STATE_CONNECTING) {
            closeConnection();
        }

        btDevice = btAdapter.getRemoteDevice(strmac);
        if (null == btDevice){
            SendState(BrState.bt_ConnectError, "Bluetooth Device is null");
            closeReceiver();
            return false;
        }

        setConnectThreadFail(false);

        BluetoothSocket socket = null;
        try {
            setConnectState(STATE_CONNECTING);
            // Calls the hidden createRfcommSocket on channel 1 by reflection, which skips the
            // service lookup. If the method is missing, the exception goes to the catch block and
            // the UUID fallback below is not used.
            socket = (BluetoothSocket) btDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(btDevice, 1);

            // fall back to the standard SPP socket
            if (null == socket) {
                socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            }
            // Blocks until the link is up, or throws IOException.
            socket.connect();
            btSocket = socket;
            if (null == btSocket) {
                SendState(BrState.bt_ConnectError, "Bluetooth Device is null");
                closeReceiver();
                return false;
            }

            is = btSocket.getInputStream();
            os = btSocket.getOutputStream();
            // The base exposes this through canReadBuffer.
            canRead = is != null;

            setConnectState(STATE_CONNECTED);

        } catch (Exception e) {
            // Lets the wait loop in OpenBluetoothSPPPort return false without waiting for its
            // timeout.
            setConnectThreadFail(true);
            WHLog.e(TAG, e.toString());
            if (socket != null) {
                try {
                    // Releases the half-opened socket so the next attempt starts clean.
                    socket.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            setConnectState(STATE_NONE);
            SendState(BrState.bt_ConnectError, e.toString());
            closeReceiver();
            return false;
        }
        SendState(BrState.bt_Connected, "");

        initReadThreadPool();
        // The read loop runs on the base's single read executor for as long as the connection
        // lasts.
        singleThreadExecutorRead.execute(() -> readLoop());

        // Bond changes after a successful connect are no longer tracked.
        closeReceiver();
        return true;
    }

    /**
     * Returns the byte count from one blocking read, -1 at end of stream, and 0 when there is no
     * stream or the read throws.
     */
    private int readRun(byte[] buffer) {
        InputStream input = is;
        int len = 0;
        if (input != null) {
            try {
                // Read from the InputStream
                len = input.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return len;
    }

    /**
     * Blocks on reads of 1 to 1024 bytes until the state leaves STATE_CONNECTED or a read fails,
     * then closes the link once and exits.
     */
    private void readLoop() {
        byte[] buffer = new byte[1024];
        int value = -1;
        boolean readFailed = false;
        while (isConnected()) {
            InputStream input = is;
            if (input == null) {
                break;
            }
            try {
                // Closing the socket from another thread makes this read throw, which ends the
                // loop.
                value = input.read(buffer);
                if (value > 0) {
                    // Bytes are kept in the base's buffer only after setReadState(true); otherwise
                    // they are read and dropped.
                    if (isbGetReadData()) {
                        for (int i = 0; i < value; i++) {
                            addDataToListGetRet(buffer[i]);
                        }
                    }
                }
            } catch (IOException e) {
                readFailed = true;
            }
            // A count of 0 or -1 (end of stream) is treated as a failure, just like an
            // IOException.
            if (value > 0) {
                WHLog.i(TAG, "value=" + value);
            } else {
                WHLog.i(TAG, "value=" + value);
                readFailed = true;
            }

            if (readFailed) {
                // closeConnectedNotSign sets this flag before it closes the socket, so the read
                // failure that close causes takes the quiet path instead of sending
                // bt_ReadDataError.
                if (isbCloseNotTip()) {
                    closeConnectedNotSign();
                } else {
                    closeConnection();
                    SendState(BrState.bt_ReadDataError, "");
                }

                break;
            }
        }
    }

    private void setConnectState(int connectState) {
        this.connectState = connectState;
    }

    @Override
    public int getConnectState() {
        return connectState;
    }

    @Override
    public void setReadState(boolean bstate) {
        setbGetReadData(bstate);
    }

    /**
     * Cancel connection and send a CLOSE sign
     */
    @Override
    public boolean closeConnection() {
        // The socket is closed before its streams, which unblocks the read loop. State, address
        // and the bt_DisConnected event change only when a socket existed. With no socket the
        // method returns true and leaves connectState as it was. An IOException returns false
        // partway through the teardown.
        canRead = false;
        if (btDevice != null) {
            btDevice = null;
        }
        try {
            if (btSocket != null) {
                btSocket.close();
                btSocket = null;

                if (is != null) {
                    is.close();
                    is = null;
                }

                if (os != null) {
                    os.close();
                    os = null;
                }

                setConnectState(STATE_NONE);
                mBluetoothAddress = null;
                SendState(BrState.bt_DisConnected, "");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancel connection without send a CLOSE sign
     */
    @Override
    public void closeConnectedNotSign() {
        canRead = false;
        // The flag is set before the socket is closed so that the read loop, which wakes on that
        // close, skips its error report.
        setbCloseNotTip(true);
        if (btDevice != null) {
            btDevice = null;
        }
        try {
            if (btSocket != null) {
                btSocket.close();
                btSocket = null;

                if (is != null) {
                    is.close();
                    is = null;
                }

                if (os != null) {
                    os.close();
                    os = null;
                }
                setConnectState(STATE_NONE);
                mBluetoothAddress = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts bonding with the given device
     *
     * @param device Bluetooth device
     * @return false if the bond request failed
     */
    public boolean PairedDevice(BluetoothDevice device){
        // Sets the target address so the receiver can tell this device's BOND_NONE from other
        // devices' events.
        mBluetoothAddress = device.getAddress();
        SendState(BrState.bt_Connecting, "Paring Bluettooth Device(" + device.getAddress() + ")");
        try {
            // Calls createBond by reflection. Bonding runs asynchronously, so true only means the
            // request was made; the result arrives as bond broadcasts.
            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
            if (createBondMethod != null) {
                createBondMethod.invoke(device);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Handles bond changes and found devices. The discovery-finished and adapter-state actions are
     * registered, but they match no branch and have no effect.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = -1;
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            WHLog.i(TAG, "onReceive: " + action);
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                WHLog.i("CommandReceiver()----->ACTION_BOND_STATE_CHANGED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    String name = device.getName();
                    state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    WHLog.i(TAG, "device name: " + name + "state" + state);
                    switch (state) {
                        case BluetoothDevice.BOND_BONDING://正在配对
                            WHLog.i(TAG, "BOND_BONDING 正在配对");
                            break;
                        case BluetoothDevice.BOND_BONDED://配对结束
                            WHLog.i(TAG, "BOND_BONDED 配对成功");
                            if (device.getAddress().equals(mBluetoothAddress)) {
                                // nothing to do once the target device is bonded
                            }
                            break;
                        case BluetoothDevice.BOND_NONE://删除配对
                            WHLog.i(TAG, "BOND_NONE 删除配对,配对失败");
                            // Only the device being connected can set boundFail; bond losses of
                            // other devices are only logged.
                            if (device.getAddress().equals(mBluetoothAddress)) {
                                WHLog.i(TAG, "BOND_NONE 删除配对,配对失败,设置为配对失败");
                                setBoundFail(true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    WHLog.i(TAG, "onReceive: " + device.getAddress());
                    // Devices with no name are skipped, even when their class would match.
                    if (device.getName() != null) {
                        String strBluetoothClass = device.getBluetoothClass().toString();
                        String strAddress = device.getAddress();
                        String strPrefixAddress = strAddress.substring(0, 3);
                        // A device is kept only when the text form of its BluetoothClass contains
                        // one of these three fixed substrings; for example, text "1f00" matches
                        // the last one.
                        if (strBluetoothClass.contains("40680") ||
                                strBluetoothClass.contains("680") ||
                                strBluetoothClass.contains("1f")) {
                            // BluetoothDevice.equals compares addresses, so a device found again
                            // in the same scan is neither added nor reported twice.
                            if (!mListSearch.contains(device)) {
                                WHLog.i(TAG, "New Devices--》添加到列表" + strAddress);
                                mListSearch.add(device);
                                SendCallbackBluetoothOne(device);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isBTEnabled() {
        if (btAdapter == null) return false;
        return btAdapter.isEnabled();
    }

    /**
     * Registers only when no receiver exists, using this.context; the context parameter is checked
     * only for null. The same receiver is registered again after each action is added to the
     * shared filter.
     */
    private void initReceiver(Context context) {
        if (context == null) return;

        if (cmdReceiver == null) {
            WHLog.i("initReceiver()");
            cmdReceiver = new CommandReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            this.context.registerReceiver(cmdReceiver, filter);

            filter.addAction(BluetoothDevice.ACTION_FOUND);
            this.context.registerReceiver(cmdReceiver, filter);

            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.context.registerReceiver(cmdReceiver, filter);

            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.context.registerReceiver(cmdReceiver, filter);
        }
        mReceiverTag = true;
    }

    /**
     * Setting cmdReceiver to null after unregistering makes the next initReceiver build and
     * register a new receiver.
     */
    public void closeReceiver() {
        if (cmdReceiver != null && context != null) {
            WHLog.i("closeReceiver()");
            if (mReceiverTag) {
                context.unregisterReceiver(cmdReceiver);
                cmdReceiver = null;
                mReceiverTag = false;
            }
        }
    }

    /**
     * Returns true only when discovery was running and the adapter accepted the cancel.
     */
    public boolean cancelDiscovery() {
        return btAdapter.isDiscovering() && btAdapter.cancelDiscovery();
    }

    public boolean isDiscovering() {
        return btAdapter.isDiscovering();
    }

    public boolean isBoundFail() {
        return boundFail;
    }

    public synchronized void setBoundFail(boolean boundFail) {
        this.boundFail = boundFail;
    }

    public boolean isConnectThreadFail() {
        return connectThreadFail;
    }

    public void setConnectThreadFail(boolean connectThreadFail) {
        this.connectThreadFail = connectThreadFail;
    }

    @Override
    public void cancelPrint() {
        setCancelPrint(true);
    }

    @Override
    public WHPortType getPortType() {
        return WHPortType.WH_SPP;
    }

    @Override
    public byte[] getReadData() {
        return getListGetRet();
    }

    /**
     * startDiscovery returns at once; devices then arrive as ACTION_FOUND broadcasts for the
     * receiver.
     */
    private void doDiscovery() {
        // If we're already discovering, stop it
        if (null != btAdapter) {
            if (btAdapter.isDiscovering()) {
                // Cancel the current device discovery process
                btAdapter.cancelDiscovery();
            }

            // Request the device to discover again
            btAdapter.startDiscovery();
        }
    }

    /**
     * With no cached service records, probes by opening a secure SPP socket, which blocks and may
     * start pairing. The result is true when the probe connects or a cached record matches, and
     * false on any exception.
     */
    private boolean isSppDevice(BluetoothDevice device) {
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null) {
                // no cached service records: probe with a socket connection
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                socket.close();
                return true;
            }
            for (ParcelUuid uuid : uuids) {
                if (SPP_UUID.equals(uuid.getUuid())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Profile connection is not supported; always returns false.
    public static boolean connectAllEnabledProfiles(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return false;
    }

    /**
     * Reads a single byte per call, blocking until one arrives, and ignores readType. For example,
     * with five bytes waiting, data[0] gets the first byte and size becomes {1, 4}. At end of
     * stream it returns false and leaves data and size unchanged. An IOException sets
     * STATE_DISCONNECTED and returns false.
     */
    @Override
    public boolean readBuffer(byte[] data, int[] size, int readType) {
        if (!isConnected()) return false;
        byte[] buffer = new byte[1024];
        int[] retSize = new int[2];
        if (is != null) {
            try {
                int value = is.read();
                if (value != -1) {
                    buffer[0] = (byte) value;
                    retSize[0] = 1;
                }
                else {
                    retSize[0] = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
                setConnectState(STATE_DISCONNECTED);
                return false;
            }
        }
        try {
            if (is != null) {
                retSize[1] = is.available();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (retSize[0] > 0) {
            System.arraycopy(buffer, 0, data, 0, retSize[0]);
            System.arraycopy(retSize, 0, size, 0, 2);
            retStatus = true;
        } else {
            WHLog.i(TAG,"value="+retSize);
            retStatus = false;
        }
        return retStatus;
    }

    /**
     * Consumes and discards one byte, blocking until it arrives. It returns true while connected,
     * even at end of stream or when there is no stream.
     */
    public boolean readBufferChecked() {
        if (!isConnected()) return false;
        if (is != null)
            try {
                is.read();
            } catch (IOException e) {
                e.printStackTrace();
                setConnectState(STATE_DISCONNECTED);
                return false;
            }
        return true;
    }

    /**
     * True after a connect that obtained an input stream; both close methods set it back to false.
     */
    @Override
    public boolean canReadBuffer() {
        return canRead;
    }

    /**
     * Sends len bytes of the buffer from offset in splitAry pieces of 1024. timeout is not
     * used. Returns 0 on a drop or write error, 2 if cancelPrint() was called since the job began,
     * and 1 otherwise. Cancelling does not stop the remaining pieces of this write from being sent.
     */
    @Override
    public int writeBuffer(byte[] buffer, int offset, int len, int timeout) {
        // copyOfRange copies offset to offset+len; a range that runs past the end of the buffer is
        // padded with zero bytes.
        Object[] out = splitAry(Arrays.copyOfRange(buffer, offset, offset + len), 1024);
        for (Object part : out) {
            byte[] bytes = (byte[]) part;
            // The connection is checked before each piece, so a drop in the middle of a job
            // returns 0 after the earlier pieces were already sent.
            if (isConnected()) {
                try {
                    os.write(bytes, 0, bytes.length);
                    os.flush();
                } catch (IOException e) {
                    WHLog.e(TAG, "io exception when write outStream");
                    return 0;
                }
            } else {
                return 0;
            }
        }
        // The cancel flag is only read here, not reset, so it stays set until the base clears it.
        if (isCancelPrint())
            return 2; // 用户中途取消打印
        return isConnected() ? 1 : 0;
    }

    /**
     * 获取当前是否支持蓝牙
     */
    public boolean isBTSupport() {
        return btSupport;
    }


}
