package com.sysato.singledosingpump.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.data.ScanResult;
import com.clj.fastble.exception.BleException;
import com.sysato.singledosingpump.application.MyApplication;
import com.sysato.singledosingpump.utils.Constants;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Bound by the screens. Scans for pumps and keeps one link through MyApplication.bleManager, and
 * hands every event, on the main thread, to the Callback set last by setScanCallback.
 */
public class BluetoothService extends Service {
    private final BluetoothBinder binder = new BluetoothBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    /**
     * Addresses the current scan has reported, so each device is reported once.
     */
    private final Set<String> found = new HashSet<>();
    /**
     * The address scanAndConnect5 looks for; null while scanDevice scans.
     */
    private String searchMac;
    /**
     * Whether the current link came up, which tells a dropped link from a failed connect.
     */
    private boolean linked;

    public class BluetoothBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setScanCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Scans Constants.TIME_OUT ms for devices advertising one of uuids: onScanning once per device,
     * then onScanComplete.
     */
    public void scanDevice(UUID[] uuids) {
        scan(uuids, null);
    }

    /**
     * Scans Constants.TIME_OUT ms for the device with address mac and connects to it as soon as it
     * is seen; onConnectFail with code 103 when it is not.
     */
    public void scanAndConnect5(String mac) {
        scan(null, mac);
    }

    private void scan(UUID[] uuids, String mac) {
        cancelScan();
        found.clear();
        searchMac = mac;
        callback.onStartScan();
        MyApplication.bleManager.scan(uuids, mac, scanCallback);
        handler.postDelayed(timeOut, Constants.TIME_OUT);
    }

    public void cancelScan() {
        handler.removeCallbacks(timeOut);
        MyApplication.bleManager.cancelScan();
    }

    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            MyApplication.bleManager.cancelScan();
            if (searchMac == null) {
                callback.onScanComplete();
            } else {
                callback.onConnectFail(new BleException(103, "device " + searchMac + " not found"));
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (found.add(device.getAddress())) {
                callback.onScanning(new ScanResult(device, result.getRssi()));
                if (searchMac != null) {
                    connect(device);
                }
            }
        }
    };

    public void connectDevice(ScanResult result) {
        connect(result.getDevice());
    }

    private void connect(BluetoothDevice device) {
        cancelScan();
        linked = false;
        callback.onConnecting();
        MyApplication.bleManager.connect(device, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                linked = true;
                callback.onConnectSuccess(gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (linked) {
                    linked = false;
                    callback.onDisConnected();
                } else {
                    callback.onConnectFail(new BleException(101, "connect failed, GATT status " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onServicesDiscovered(gatt);
            } else {
                MyApplication.bleManager.closeBluetoothGatt();
                callback.onConnectFail(new BleException(101, "service discovery failed, GATT status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(gatt, characteristic);
        }
    };

    public void indicate(String serviceUuid, String characteristicUuid, BleCharacterCallback callback) {
        MyApplication.bleManager.indicate(serviceUuid, characteristicUuid, callback);
    }

    public void write(String serviceUuid, String characteristicUuid, byte[] data, BleCharacterCallback callback) {
        MyApplication.bleManager.write(serviceUuid, characteristicUuid, data, callback);
    }

    /**
     * The connected device's ffe0/ffe1 characteristic, or null.
     */
    public BluetoothGattCharacteristic getCharacteristic() {
        return MyApplication.bleManager.getCharacteristic(Constants.SERVICE_UUID, Constants.UUID);
    }

    public String getName() {
        BluetoothGatt gatt = MyApplication.bleManager.getBluetoothGatt();
        return gatt == null ? null : gatt.getDevice().getName();
    }

    /**
     * Stops any scan and drops the link.
     */
    public void closeConnect() {
        cancelScan();
        MyApplication.bleManager.closeBluetoothGatt();
    }

    /**
     * What the screens hear, always on the main thread.
     */
    public interface Callback {
        /**
         * DeviceSetActivity does not take this one, so by default it does nothing.
         */
        default void onStartScan() {
        }

        void onScanning(ScanResult result);

        void onScanComplete();

        void onConnecting();

        void onConnectSuccess(BluetoothGatt gatt);

        void onConnectFail(BleException exception);

        void onServicesDiscovered(BluetoothGatt gatt);

        void onDisConnected();

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }
}
