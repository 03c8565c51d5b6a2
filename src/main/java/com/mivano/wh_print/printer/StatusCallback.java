package com.mivano.wh_print.printer;

import android.bluetooth.BluetoothDevice;

import com.mivano.wh_print.share.ShareData;

import java.util.List;

/**
 * Listener for a port's connection states and Bluetooth scan results.
 */
public interface StatusCallback {
    void onCallback(int status, String message);

    void onScanBluetoothDevice(List<BluetoothDevice> deviceList);

    void onScanBluetoothDeviceOne(BluetoothDevice device);

    void onDataShare(ShareData data);
}
