/*
 * Receives each discovered Bluetooth device with its signal strength, plus scan timeout.
 */
package com.lannovio.ble.sdk.callback;

import android.bluetooth.BluetoothDevice;

public interface OnBleScanCallback
{
    void onScanResult(BluetoothDevice device, int rssi);
    void onScanTimeout();
}
