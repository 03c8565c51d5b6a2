/*
 * Keeps one process-wide Bluetooth Low Energy link to a printer. openConnection opens a GATT
 * connection to a MAC address and busy-waits until the callback reports it connected.
 * onServicesDiscovered then picks the write and notify characteristics of one fixed service and
 * turns notifications on. writeBuffer sends data in 20-byte chunks, waiting between chunks while
 * the stack reports busy. Incoming notifications are stored for readBuffer and reported through
 * SendState. connectState, writePending and the characteristic fields are written on the Bluetooth
 * callback thread and read on the caller's thread, so writeBuffer sends nothing until discovery
 * has found the write characteristic.
 */
package com.mivano.wh_print.printer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * BLE 通信类
 **/
public class BrBle extends BrPrinter implements BrInterface {
    private static final String TAG = BrBle.class.getSimpleName();
    /**
     * Single shared instance, created on the first getmDefault(Context) call; it holds the
     * application context, not the caller's Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BrBle mDefault;

    /**
     * Stays null below API 18 or when no BluetoothManager exists, and openConnection then fails
     * with a ble_ConnectError state.
     */
    private BluetoothAdapter btAdapter;
    private Context context;
    /**
     * Set before the connect wait so that a repeated openConnection to the same address returns
     * early; cleared on timeout.
     */
    private String mConnectedAddress;
    private BluetoothDevice btDevice;
    /**
     * Replaced on each openConnection after the previous one is closed; the close methods do not
     * set it to null.
     */
    private BluetoothGatt mGatt;

    //service
    private UUID ServiceUUID = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
    //我们写数据的UUID
    private UUID WriteUUID = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
    //打印机固件通过此UUID想应用发送数据
    private UUID NotifyUUID = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");
    //通知的客户端配置描述符
    private UUID NotifyDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // 2000 = 未连接, 2001 = 连接中, 2003 = 已连接
    private volatile int connectState;
    // Set while a characteristic or descriptor write waits for its callback.
    private volatile boolean writePending = false;

    /**
     * Both are filled by onServicesDiscovered and cleared by either close method; writeBuffer
     * returns 0 while the write one is null.
     */
    private BluetoothGattCharacteristic characteristic_Notify = null;
    private BluetoothGattCharacteristic characteristic_Write = null;

    /**
     * Tells readBuffer that retData holds a notification value it has not handed out yet.
     */
    private boolean isBleRetData = false;
    /**
     * Holds only the latest notification value, up to 1024 bytes; retDataLength[0] is its length,
     * kept in an array so it can be copied straight into readBuffer's readLen.
     */
    private byte[] retData = new byte[1024];
    private int[] retDataLength = new int[1];

    /**
     * Runs on a Bluetooth binder thread, not the thread that calls openConnection or writeBuffer,
     * so it talks to them only through the volatile fields.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A successful connect marks the link connected and starts discovery. Any disconnect
            // ends in 2000 and sends 1032.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectState(STATE_CONNECTED);
                // Discovery results arrive in onServicesDiscovered, which sets up the
                // characteristics. A connect with a non-success status does not change the state,
                // so openConnection keeps waiting until its timeout.
                gatt.discoverServices();
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setConnectState(STATE_NONE);
                SendState(BrState.ble_DisConnected, "");
            }
        }

        //发现服务回调
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (gatt.getService(ServiceUUID) != null) {
                characteristic_Write = gatt.getService(ServiceUUID).getCharacteristic(WriteUUID);
                characteristic_Notify = gatt.getService(ServiceUUID).getCharacteristic(NotifyUUID);
            } else {
                // When the service is missing, the characteristic fields keep whatever values they
                // had before, so the checks below run on those values.
                SendState(BrState.ble_ConnectError, "Can not find Service UUID");
            }

            if (characteristic_Notify != null) {
                if (mGatt != null) {
                    if (!mGatt.setCharacteristicNotification(characteristic_Notify, true)) {
                        Log.e(TAG, "onServicesDiscovered: 订阅通知失败");
                    }
                    // The printer sends notifications only once its client configuration
                    // descriptor is written.
                    BluetoothGattDescriptor descriptor = characteristic_Notify.getDescriptor(NotifyDescriptorUUID);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Set before the write so isDeviceBusy can fall back on it until
                        // onDescriptorWrite clears it; it is cleared at once if the write could
                        // not be queued.
                        writePending = true;
                        if (!mGatt.writeDescriptor(descriptor)) {
                            writePending = false;
                        }
                    }
                }
            } else {
                SendState(BrState.ble_Connecting, "Notify  is null");
            }

            if (characteristic_Write != null) {
                // ble_Connected is sent as soon as the write characteristic exists, without
                // waiting for the descriptor write to finish.
                SendState(BrState.ble_Connected, "");
            } else {
                SendState(BrState.ble_ConnectError, "Write is null!");

            }

            // Reading is offered only when the notify characteristic was found, since all incoming
            // data arrives through notifications.
            canRead = characteristic_Notify != null;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Ends the wait in writeBuffer when isDeviceBusy uses the writePending fallback; this
            // is done whatever the status.
            writePending = false;
        }

        //收到BLE终端数据交互的事件--设备可以主动给连接的客户端发送数据
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            if (characteristic.getValue() != null) {
                byte[] value = characteristic.getValue();
                // When the read flag is on, each byte is also appended to the list that
                // getReadData returns. The copy below always happens, so readBuffer sees only the
                // latest value: a second notification before readBuffer overwrites the first.
                if (isbGetReadData()) {
                    for (byte b : value) {
                        addDataToListGetRet(b);
                    }
                }
                System.arraycopy(characteristic.getValue(), 0, retData, 0, characteristic.getValue().length);
                retDataLength[0] = characteristic.getValue().length;

                // Reports the bytes as a hex string along with the raw buffer, then marks them
                // ready for readBuffer.
                SendState(BrState.ble_ReadData, WHTools.bytesToHexString(retData, retDataLength[0]), retData);
                isBleRetData = true;
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        //这个方法与setCharacteristicNotification(characteristic, enable) 方法一起，主动订阅服务的特征
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Clears the flag set in onServicesDiscovered, which lets the first chunk of
            // writeBuffer go out under the fallback.
            writePending = false;
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    };

    /**
     * 单例模式获取 BrBle 实例
     **/
    public static BrBle getmDefault(Context context) {
        // The check and the assignment are not under a lock.
        if (mDefault == null) {
            mDefault = new BrBle(context.getApplicationContext());
        }
        return mDefault;
    }


    /**
     * Returns null until getmDefault(Context) has been called.
     */
    public static BrBle getmDefault() {
        return mDefault;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BrBle(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                btAdapter = bluetoothManager.getAdapter();
            }
        }

        // The constructor does no connecting; the link starts in state 2000.
        setConnectState(STATE_NONE);
    }

    private void setConnectState(int state) {
        this.connectState = state;
    }

    @Override
    public int getConnectState() {
        return 0;
    }

    @Override
    public byte[] getReadData() {
        return getListGetRet();
    }

    /**
     * sdk 版本大于等于18{@link Build.VERSION_CODES#JELLY_BEAN_MR2} 才支持重置配置信息
     * 1、如果处于连接状态--close()
     * 2、重置标志位
     *
     * @return boolean
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean closeConnection() {
        if (mGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Neither close method sends a state change, and it always returns true.
                mGatt.disconnect();
                mGatt.close();
            }
        }
        characteristic_Notify = null;
        characteristic_Write = null;
        canRead = false;

        setConnectState(STATE_NONE);
        return true;
    }

    @Override
    public void closeConnectedNotSign() {
        // Same steps as closeConnection but with no result; openConnection uses it on timeout.
        if (mGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mGatt.disconnect();
                mGatt.close();
            }
        }
        characteristic_Notify = null;
        characteristic_Write = null;
        canRead = false;
        setConnectState(STATE_NONE);
    }

    /**
     * 连接需要测试的蓝牙设备--(Android 6.0 以上适配)
     *
     * @param address 设备的地址
     * @return boolean
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean openConnection(String address) {
        // Return false without sending any state; the later checks each send a ble_ConnectError
        // with their reason.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;

        if (address == null) return false;
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.i(TAG, "bad mac address");
            SendState(BrState.ble_ConnectError, "bad mac address!");
            return false;
        }
        if (btAdapter == null) {
            SendState(BrState.ble_ConnectError, "BluetoothAdapter is null!");
            return false;
        }
        btDevice = btAdapter.getRemoteDevice(address);
        if (btDevice == null) {
            SendState(BrState.ble_ConnectError, "BluetoothDevice is null!");
            return false;
        } else {
            SendState(BrState.ble_Connecting, btDevice.getName() + "(" + address + ")");
        }

        try {
            //if already connected
            if (isConnected() && address.equals(this.mConnectedAddress)) {
                Log.d(TAG, "already connected");
                SendState(BrState.ble_Connected, "already connected");
                return true;
            }
            Log.i(TAG, "openConnection:try to openconn");
            // The previous GATT client is closed before a new one is made, so that only one client
            // object stays open.
            if (mGatt != null) {
                mGatt.close();
            }
            // A pending flag from an earlier link would otherwise make writeBuffer wait forever
            // under the fallback.
            writePending = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // autoConnect is false, so the stack tries a direct connection; TRANSPORT_LE
                // forces LE on dual-mode devices.
                mGatt = btDevice.connectGatt(context, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            }

            if (mGatt == null) {
                SendState(BrState.ble_ConnectError, "Connect Fail ,BluetoothGatt is null");
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mGatt.connect();
            }
            this.mConnectedAddress = address;

            //check the connection state,max 5 seconds
            setConnectState(STATE_CONNECTING);
            // Example: started when the clock reads 1000 ms, stopTime is 6000 ms; if the state is
            // still not 2003 at 6001 ms, the attempt is closed and false is returned. The loop
            // holds the calling thread for the whole wait.
            long stopTime = SystemClock.elapsedRealtime() + 5000;
            // Spins on this thread until onConnectionStateChange sets 2003 on the callback thread.
            // On timeout the attempt is closed and the address forgotten.
            while (!isConnected()) {
                if (SystemClock.elapsedRealtime() > stopTime) {
                    Log.d(TAG, "check connect timeout, connect failed");
                    closeConnectedNotSign();
                    this.mConnectedAddress = null;
                    return false;
                }
            }
            Log.d(TAG, "new connecting to connected");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    //获取初始化的BluetoothDevice
    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    @Override
    public boolean isConnected() {
        // Only 2003 counts; 2001 while connecting is not connected.
        return connectState == STATE_CONNECTED;
    }

    @Override
    public boolean canReadBuffer() {
        return canRead;
    }

    @Override
    public void setReadState(boolean state) {
        setbGetReadData(state);
    }

    @Override
    public boolean readBuffer(byte[] readbuf, int[] readLen, int readnum) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        // Copies the stored length into readLen[0] and that many bytes into readbuf, which must be
        // at least that long. It then clears the flag so each notification is read once.
        if (isBleRetData) {
            System.arraycopy(retDataLength, 0, readLen, 0, 1);
            System.arraycopy(retData, 0, readbuf, 0, retDataLength[0]);
            isBleRetData = false;
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public int writeBuffer(byte[] writeBuf, int offset, int length, int timeOut) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return 0;
        }
        // Also 0 after a connect until discovery has found the write characteristic.
        if (characteristic_Write == null) {
            return 0;
        }

        byte[] subByte;
        boolean connectError = false;
        // Copies writeBuf from offset up to offset + length and passes the copy to splitAry with
        // size 20; for offset 10 and length 30, indices 10 to 39 are copied. Each resulting piece
        // goes out as one characteristic write, and a bad range throws outside the try.
        Object[] subPackageList = splitAry(Arrays.copyOfRange(writeBuf, offset, offset + length), 20);

        for (Object obj : subPackageList) {
            subByte = (byte[]) obj;

            // Spins until the stack reports idle; a disconnect during the wait ends the whole call
            // with 0.
            while (isDeviceBusy()) {
                if (!isConnected()) {
                    connectError = true;
                    break;
                }
            }

            if (connectError) {
                return 0;
            }
            if (!isConnected()) {
                return 0;
            }

            try {
                characteristic_Write.setValue(subByte);
                if (mGatt != null) {
                    // Sets the flag before queuing the write, so the next chunk's busy wait holds
                    // until onCharacteristicWrite. A write the stack refuses stops the job with 0,
                    // and chunks already queued stay sent.
                    Thread.sleep(1);
                    writePending = true;
                    if (!mGatt.writeCharacteristic(characteristic_Write)) {
                        writePending = false;
                        return 0;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                writePending = false;
                return 0;
            }
        }
        // Return codes are 2 for cancelled, 0 for disconnected, no write characteristic or a
        // failed chunk write, and 1 for sent.
        if (isCancelPrint()) {
            // The cancel flag is read only after the loop, once every chunk has been queued.
            return 2;
        }
        if (!isConnected()) {
            return 0;
        }
        return 1;
    }

    @Override
    public void cancelPrint() {
        setCancelPrint(true);
    }

    @Override
    public WHPortType getPortType() {
        return WHPortType.WH_BLE;
    }

    /**
     * Prefers the stack's own busy flag from BluetoothGatt. With no GATT client, readField gives
     * false, so this reports not busy.
     */
    private boolean isDeviceBusy() {
        boolean deviceBusy = false;
        try {
            // Reads a private BluetoothGatt field by reflection. If the field cannot be read, the
            // last write counts as busy until onCharacteristicWrite reports it done.
            deviceBusy = (Boolean) readField(mGatt, "mDeviceBusy");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            deviceBusy = writePending;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            deviceBusy = writePending;
        }
        return deviceBusy;
    }

    /**
     * Reads a field declared on the target's own class, not on a superclass. A null target gives
     * Boolean false, not a field value.
     */
    private Object readField(Object target, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        if (target == null) {
            return false;
        }
        Class<?> clazz = target.getClass();
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    //重新设置
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initServiceAndChara() {
        // Walks every discovered service and takes the write and notify characteristics by UUID.
        // Unlike onServicesDiscovered, it also needs the WRITE or NOTIFY property bit, so a
        // characteristic that has only write-without-response is not taken. mGatt must be non-null
        // and discovery must have finished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        List<BluetoothGattService> services = mGatt.getServices();
        for (BluetoothGattService bluetoothGattService : services) {
            Log.i(TAG, "initServiceAndChara: 服务" + bluetoothGattService.getUuid().toString());
            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                Log.i(TAG, "initServiceAndChara: 特征" + characteristic.getUuid().toString());
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    //找到可写的特征了
                    if (WriteUUID.equals(characteristic.getUuid())) {
                        characteristic_Write = characteristic;
                    }
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    //订阅的特征
                    if (NotifyUUID.equals(characteristic.getUuid())) {
                        characteristic_Notify = characteristic;
                    }
                }
            }
        }
    }

}
