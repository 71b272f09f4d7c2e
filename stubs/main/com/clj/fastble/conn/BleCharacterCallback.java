package com.clj.fastble.conn;

import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.exception.BleException;

/**
 * Small replacement written for this project, not the FastBle library: hears how one indicate or
 * write on a characteristic went, on the main thread.
 */
public interface BleCharacterCallback {
    /**
     * The device acknowledged the operation.
     */
    void onSuccess(BluetoothGattCharacteristic characteristic);

    /**
     * The operation could not be started, or the device answered it with an error.
     */
    void onFailure(BleException exception);

    /**
     * Whether the Bluetooth stack took the operation.
     */
    void onInitiatedResult(boolean result);
}
