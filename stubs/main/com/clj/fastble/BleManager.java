package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Small replacement written for this project, not the FastBle library: one LE scan and one GATT
 * link at a time on the android.bluetooth API. Whatever the Bluetooth stack reports is handed on on
 * the main thread, and the answer to an indicate or a write goes to the callback it was started with.
 */
public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private boolean connected;
    /**
     * The callback of the indicate or write the stack has not answered yet; null when none is.
     */
    private BleCharacterCallback pending;

    public BleManager(Context context) {
        this.context = context;
    }

    public boolean isSupportBle() {
        return BluetoothAdapter.getDefaultAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * Scans for devices advertising one of serviceUuids, or for the device with address mac, until
     * cancelScan. The results reach callback on the main thread; with Bluetooth off none come.
     */
    public void scan(UUID[] serviceUuids, String mac, final ScanCallback callback) {
        cancelScan();
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        if (serviceUuids != null) {
            for (UUID uuid : serviceUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        if (mac != null) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(mac).build());
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                final ScanCallback scan = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results still queued when the scan was stopped are dropped.
                        if (scanCallback == scan) {
                            callback.onScanResult(callbackType, result);
                        }
                    }
                });
            }
        };
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback);
    }

    public void cancelScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Drops any link and connects to device. The link's events reach callback on the main thread;
     * services are discovered as soon as the link is up.
     */
    public void connect(BluetoothDevice device, BluetoothGattCallback callback) {
        closeBluetoothGatt();
        this.callback = callback;
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    /**
     * Drops the link; the stack's later reports about it are ignored, as the closed handle hears
     * none on a device.
     */
    public void closeBluetoothGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connected = false;
        pending = null;
    }

    /**
     * The characteristic of the connected device, or null while not connected or when it has none.
     */
    public BluetoothGattCharacteristic getCharacteristic(String serviceUuid, String characteristicUuid) {
        BluetoothGattService service = connected ? gatt.getService(UUID.fromString(serviceUuid)) : null;
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Turns on the characteristic's indications: locally, then in its 0x2902 descriptor.
     */
    public void indicate(String serviceUuid, String characteristicUuid, BleCharacterCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        start(descriptor != null && gatt.setCharacteristicNotification(characteristic, true)
                && descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                && gatt.writeDescriptor(descriptor), callback);
    }

    public void write(String serviceUuid, String characteristicUuid, byte[] data, BleCharacterCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
        start(characteristic != null && characteristic.setValue(data) && gatt.writeCharacteristic(characteristic),
                callback);
    }

    private void start(boolean started, BleCharacterCallback callback) {
        callback.onInitiatedResult(started);
        if (started) {
            pending = callback;
        } else {
            callback.onFailure(new BleException(102, "not started: no link or no such characteristic"));
        }
    }

    private void finish(BluetoothGattCharacteristic characteristic, int status) {
        BleCharacterCallback callback = pending;
        pending = null;
        if (callback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess(characteristic);
            } else {
                callback.onFailure(new BleException(102, "GATT status " + status));
            }
        }
    }

    /**
     * Hands a report of the stack on on the main thread, unless its link has been closed since.
     */
    private void post(final BluetoothGatt reporter, final Runnable report) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (reporter == gatt) {
                    report.run();
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    connected = newState == BluetoothProfile.STATE_CONNECTED;
                    // A dropped link answers no operation: the one under way fails.
                    if (!connected && pending != null) {
                        finish(null, BluetoothGatt.GATT_FAILURE);
                    }
                    callback.onConnectionStateChange(g, status, newState);
                    if (connected && !g.discoverServices()) {
                        callback.onServicesDiscovered(g, BluetoothGatt.GATT_FAILURE);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    callback.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    finish(descriptor.getCharacteristic(), status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    finish(characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic,
                                            final byte[] value) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    callback.onCharacteristicChanged(g, characteristic);
                }
            });
        }
    };
}
