package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Small replacement written for this project, not the FastBle library: a device seen by a scan
 * and the signal strength it was seen with.
 */
public class ScanResult {
    private final BluetoothDevice device;
    private final int rssi;

    public ScanResult(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
