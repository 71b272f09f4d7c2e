/*
 * Scans over Bluetooth LE for devices whose MAC is not yet in the local SQLite table, connects to
 * the candidate with the strongest signal, reads a serial number and type key from its reply and
 * stores it, then finishes with RESULT_OK. A scan starts from checkPermissions, called from
 * onCreate or from a tap on the scan image, which either binds BluetoothService or reuses it. The
 * service reports back through the callback object in the order scan results, scan complete,
 * connect, service discovery, then characteristic changes. After discovery the code subscribes to
 * indications, writes a read request 300 ms later and arms a 10 s timeout on mHandler. scan_flag
 * decides whether a new scan may start, and isDestory stops late callbacks from updating views
 * once the user leaves.
 */
package com.sysato.singledosingpump.activity;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.data.ScanResult;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.application.MyApplication;
import com.sysato.singledosingpump.service.BluetoothService;
import com.sysato.singledosingpump.sockets.ModbusCommand;
import com.sysato.singledosingpump.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class AddDeviceActivity extends BaseActivity implements BaseActivity.StateCallBack {
    String[] PERMISSIONS_GROUP;
    Handler mHandler;
    /**
     * Service UUID filter passed to each scanDevice call; built once in intiData.
     */
    UUID[] uuids;
    /**
     * Candidates of the current scan: only devices whose MAC has no row in the table. Cleared
     * before each scan and sorted by RSSI when the scan completes.
     */
    List<ScanResult> scanResults = new ArrayList<>();
    boolean permission;
    BluetoothService mBluetoothService;
    Context mContext;
    /**
     * After the logging loop in onScanComplete it holds the RSSI of the last, strongest candidate;
     * it is only logged.
     */
    int maxRssi;
    SQLiteHelper sqLiteHelper;
    SQLiteDatabase sqLiteDatabase;
    /**
     * Set in onBackPressed and onDestroy; the scan, connect and timeout callbacks check it before
     * touching views or showing toasts.
     */
    boolean isDestory;
    /**
     * True when a tap on the scan image may start a new scan. checkPermissions sets it false when
     * it starts a search with Bluetooth on. It returns to true on an empty scan, connect failure,
     * disconnect, indicate or write failure, or timeout.
     */
    boolean scan_flag;
    /**
     * Number of scan reports in this scan. It is reset in checkPermissions and onServiceConnected.
     */
    int count;
    /**
     * How many of the reported devices already have a row; reset only when checkPermissions finds
     * the permission granted.
     */
    int num;
    @Bind(R.id.add_hint_txt)
    TextView hintTxt;
    @Bind(R.id.img_scan)
    ImageView imgScan;
    @Bind(R.id.solution_method_btn)
    Button btnMethod;
    @Bind(R.id.turn_on_bluetooth_btn)
    Button btnOnBluetooth;

    public static String TAG = "ROCK";
    AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        mContext = this;
        initMainToolBar(getString(R.string.add_new_device));
        ButterKnife.bind(this);
        hintTxt.setText("");
        scan_flag = true;
        // intiData has to run before checkPermissions, which uses the mHandler, the animation and
        // the service connection that intiData creates.
        intiData();
        // With Bluetooth on, scanning starts right away; otherwise Bluetooth is only requested and
        // the user starts the scan by tapping the image.
        if (MyApplication.bleManager != null && MyApplication.bleManager.isBlueEnable()) {
            checkPermissions();
        } else {
            MyApplication.bleManager.enableBluetooth();
            hintTxt.setText("");
        }
        // Registers this activity as the StateCallBack so that setState is called on it.
        stateCallBack=this;
    }

    @Override
    public void setState(boolean isOpen) {
        // Only a closed state (isOpen false) has an effect: the scan animation stops and the hint
        // is cleared, unless the activity is already leaving.
        if (!isDestory) {
            if (!isOpen) {
                animationDrawable.stop();
                hintTxt.setText("");
            }
        }
    }


    private void intiData() {
        // The frame animation is the image's background; setOneShot(false) keeps it looping until
        // stop is called.
        imgScan.setBackgroundResource(R.drawable.animation_scan_list);
        animationDrawable = (AnimationDrawable) imgScan.getBackground();
        animationDrawable.setOneShot(false);
        sqLiteHelper = new SQLiteHelper(mContext);
        // This one handle serves the MAC lookups in onScanning and the snKey lookup, update and
        // insert in onCharacteristicChanged.
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        // 需要的权限
        PERMISSIONS_GROUP = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_PRIVILEGED,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        mHandler = new Handler();
        uuids = new UUID[]{UUID.fromString("00000001-0000-1000-8000-00805f9b34fb")};

        // Binding completes asynchronously here. The scan callback is attached before scanDevice
        // so that results reach it, and the list and counter are reset for the new scan.
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                Log.i("ROCK", "serivce-connect:" + name);
                mBluetoothService = ((BluetoothService.BluetoothBinder) service)
                        .getService();
                mBluetoothService.setScanCallback(callback);
                setService(mBluetoothService);
                scanResults.clear();
                count = 0;
                mBluetoothService.scanDevice(uuids);

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("ROCK", "serivce-Disconnected:" + name);
                // With the reference cleared, the next permission grant binds again instead of
                // rescanning.
                mBluetoothService = null;

            }
        };
    }


    /**
     * Receives every BLE event for this screen. isscuccess is set true only once a reply has been
     * stored, and the 10 s timeout reads it.
     */
    private BluetoothService.Callback callback = new BluetoothService.Callback() {
        boolean isscuccess;

        @Override
        public void onStartScan() {

        }

        @Override
        public void onScanning(ScanResult result) {
            Log.i("rock", "ScanResult--:" + result.getDevice().getAddress());

            // count grows with every report. A device whose MAC already has a row only raises num,
            // so scanResults keeps new devices only. Example: 5 reports with 2 known MACs show (5)
            // devices, 2 added, and leave 3 candidates.
            count++;
            Cursor cursor = sqLiteDatabase.query(SQLiteHelper.table_name, null, "mac=?", new String[]{result.getDevice().getAddress()}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                num++;
            } else {
                scanResults.add(result);

            }
            cursor.close();
            if (!isDestory) {
                hintTxt.setText(getString(R.string.has_been_scanned) + "(" + count + ")" + getString(R.string.device) + "," + num + getString(R.string.have_added));
            }
        }

        @Override
        public void onScanComplete() {
            Log.i("rock", "onScanComplete--:");
            // Scanning stops first. The code then either reports that no new device was found or
            // connects to one.
            mBluetoothService.cancelScan();
            // With no new device, scan_flag is reset so the image can start another scan, and the
            // animation stops on the image's next pre-draw pass.
            if (scanResults.size() == 0 ) {
                scan_flag = true;
                if (!isDestory && MyApplication.bleManager.isBlueEnable()) {
                    BaseActivity.showToast(mContext, getString(R.string.not_have_other_device));
                    hintTxt.setText(getString(R.string.not_have_other_device));
                    scan_flag = true;
                    imgScan.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (!isDestory) {
                                animationDrawable.stop();
                            }
                            return true;
                        }
                    });

                }

            } else {
                // listSort orders by ascending RSSI, so the last element is the strongest.
                // Example: candidates at -70 and -40 dBm sort as [-70, -40], and the -40 device is
                // connected.
                listSort(scanResults);
                for (int i = 0; i < scanResults.size(); i++) {
                    maxRssi = scanResults.get(i).getRssi();
                    Log.i(TAG, "maxRssi:name:" + scanResults.get(i).getDevice().getName() + scanResults.get(i).getDevice().getAddress() + maxRssi);
                }
                if (scanResults.size() > 0 && !isDestory) {
                    hintTxt.setText(getString(R.string.on_connect));
                    mBluetoothService.connectDevice(scanResults.get(scanResults.size() - 1));
                }
            }
        }

        @Override
        public void onConnecting() {
            Log.i("rock", "onConnecting--:");
        }

        @Override
        public void onConnectFail(BleException exception) {
            Log.i("rock", "onConnectFail--:");
            // A failed connect ends the attempt and lets the image start a new scan.
            scan_flag = true;
            if (!isDestory) {
                hintTxt.setText(getString(R.string.connect_failed));
            }
        }

        @Override
        public void onConnectSuccess(BluetoothGatt gatt) {
            Log.i("rock", "onConnectSuccess--:" + gatt.getDevice().getAddress());

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt) {
            // The animation stop waits for the image's next pre-draw pass.
            imgScan.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (!isDestory) {
                        animationDrawable.stop();
                    }
                    return true;
                }
            });
            UUID serviceUuid;
            UUID characteristicUuid;
            Log.i("rock", "onServicesDiscovered--:" + gatt.getDevice().getAddress() + "-" + gatt.getDevice().getName());
            serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
            characteristicUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
            // The code goes on only when the device offers this service and characteristic;
            // otherwise no request is written and no timeout is armed.
            if (gatt != null & gatt.getService(serviceUuid) != null && gatt.getService(serviceUuid).getCharacteristic(characteristicUuid).getUuid() != null) {
                Log.i("rock", gatt.getService(serviceUuid).getCharacteristic(characteristicUuid).getUuid().toString());
                mBluetoothService.getCharacteristic();

                ModbusCommand.getInstance();
                int slaveAddress = 2;
                byte ord = 3;
                int registerAddressH = 48;
                int registerAddressL = 5;
                int registerCountH = 0;
                int registerCountL = 3;
                // DataLen counts the six header bytes the CRC covers. The two CRC bytes follow at
                // indexes 6 and 7, low byte first, as Modbus RTU sends them.
                int DataLen = 6;
                // Modbus read request: 3 registers from 0x3005 on slave 2, followed by the CRC
                byte[] buffer = new byte[8];
                buffer[0] = (byte) slaveAddress;
                buffer[1] = ord;
                buffer[2] = (byte) registerAddressH;
                buffer[3] = (byte) registerAddressL;
                buffer[4] = (byte) registerCountH;
                buffer[5] = (byte) registerCountL;
                // Funct_CRC16 leaves its result in the static CRC16L and CRC16H fields, which are
                // read right after the call.
                ModbusCommand.Funct_CRC16(buffer, DataLen);
                buffer[DataLen] = (byte) ModbusCommand.CRC16L;
                buffer[DataLen + 1] = (byte) ModbusCommand.CRC16H;

                if (!isDestory) {
                    hintTxt.setText(getString(R.string.in_add_device));
                }
                hintTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                // Subscribes to indications on the same characteristic the request is written to;
                // the reply is expected in onCharacteristicChanged.
                mBluetoothService.indicate("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", new BleCharacterCallback() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {

                    }

                    @Override
                    public void onFailure(BleException exception) {
                        // A failed subscription ends the attempt and lets a new scan start.
                        scan_flag = true;

                        hintTxt.setText(getString(R.string.add_failed));
                    }

                    @Override
                    public void onInitiatedResult(boolean result) {

                    }
                });

                // The write runs on the UI thread 300 ms after the subscription request. This
                // Handler is not mHandler, so removeCallbacksAndMessages in checkPermissions does
                // not cancel it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothService.write("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", buffer, new BleCharacterCallback() {
                                    @Override
                                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                                        Log.i("rock", "写成功" + String.valueOf(HexUtil.encodeHex(characteristic.getValue())));
                                    }

                                    @Override
                                    public void onFailure(BleException exception) {
                                        Log.i("rock", "onFailure" + mBluetoothService.getName() + exception);
                                        // A failed write ends the attempt. Setting scan_flag true
                                        // also keeps the timeout from reporting the same failure
                                        // again.
                                        scan_flag = true;
                                        if (!isDestory) {
                                            hintTxt.setText(getString(R.string.add_failed));
                                        }
                                    }

                                    @Override
                                    public void onInitiatedResult(boolean result) {
                                    }
                                });
                            }
                        });
                    }
                }, 300);


                // If no reply has been stored after 10 s and no other path has reported a failure
                // (scan_flag still false), the attempt fails and the GATT connection is closed. A
                // new scan drops it, so it cannot fail a later attempt.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isscuccess && !scan_flag) {
                            Log.i(TAG, "HERE");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDestory) {
                                        BaseActivity.showToast(mContext, getString(R.string.add_failed));
                                        hintTxt.setText(getString(R.string.add_failed));
                                        scan_flag = true;
                                        // Closing the GATT drops the connection to the device that
                                        // never answered.
                                        MyApplication.bleManager.closeBluetoothGatt();
                                    }
                                }
                            });
                        }
                    }
                }, 10000);
            }

        }

        @Override
        public void onDisConnected() {
            Log.i("rock", "onDisConnected--:");
            // A disconnect at any stage ends the attempt and lets a new scan start.
            scan_flag = true;
            if (!isDestory) {
                hintTxt.setText(getString(R.string.disconnect));
            }
        }

        // Turns the device's reply into a type key and serial number, stores the device under that
        // key and closes the screen.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!isDestory) {
                int serialNumberHigh;
                int serialNumberLow;
                String snKey;
                String serialNumberStr;
                String typeKey = "";
                byte[] data = characteristic.getValue();
                for (int i = 0; i < data.length; i++) {
                    Log.i(TAG, "READ:" + data[i]);
                }
                // Replies of 8 bytes or fewer are ignored because bytes 3 to 8 are read. In a
                // Modbus reply for three registers, those are the six data bytes after address,
                // function code and byte count.
                if (data.length <= 8) {
                    return;
                }
                // Each register is read big-endian. The hex strings of the two words are then
                // joined and parsed as one number. Example: high 0x0001 and low 0x2345 give "1" +
                // "2345" = 0x12345, stored as "74565".
                serialNumberHigh = ((data[3] & 0xff) << 8) + (data[4] & 0xff);
                serialNumberLow = ((data[5] & 0xff) << 8) + (data[6] & 0xff);
                serialNumberStr = "" + Long.parseLong(Integer.toHexString(serialNumberHigh) + Integer.toHexString(serialNumberLow), 16);
                Log.i(TAG, "序列号：" + Integer.toHexString(data[3] + data[4]) + Integer.toHexString(data[5] + data[6]) + "----" + serialNumberStr);

                // The last register's two bytes are taken as characters, and a zero byte is
                // dropped. For example 'A' with 0 gives "A", and two zeros give an empty type key.
                typeKey += (char) data[7];
                typeKey += (char) data[8];

                if (data[7] == 0x00 && data[8] == 0x00) {
                    typeKey = "";
                } else {
                    if (data[7] != 0x00 && data[8] == 0x00) {
                        typeKey = (char) data[7] + "";
                    } else if (data[7] == 0x00 && data[8] != 0x00) {
                        typeKey = (char) data[8] + "";
                    }
                }

                Log.i(TAG, "型号：" + typeKey);
                // snKey, for example "A74565", identifies the device in the table. An existing row
                // with that key is updated with the current name and MAC; otherwise a new row is
                // inserted. groups is set to empty either way.
                snKey = typeKey + "" + serialNumberStr;
                Log.i(TAG, "snKey：" + snKey);
                Cursor cursor = sqLiteDatabase.query(SQLiteHelper.table_name, null, "snKey=?", new String[]{snKey}, null, null, null, null);
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", gatt.getDevice().getName());
                contentValues.put("snKey", snKey);
                contentValues.put("mac", gatt.getDevice().getAddress());
                contentValues.put("groups", "");
                if (cursor != null & cursor.getCount() > 0) {
                    sqLiteDatabase.update(SQLiteHelper.table_name, contentValues, "snKey=?", new String[]{snKey});
                } else {
                    sqLiteDatabase.insert(SQLiteHelper.table_name, null, contentValues);
                }
                cursor.close();


                // isscuccess keeps the pending timeout from reporting failure, and RESULT_OK tells
                // the caller that a device was added.
                isscuccess = true;
                BaseActivity.showToast(mContext, getString(R.string.add_success));
                scan_flag = false;
                setResult(RESULT_OK);
                finish();
            }

        }

    };


    /**
     * The three bound views send their clicks here through the ButterKnife binder.
     */
    @OnClick({R.id.img_scan, R.id.solution_method_btn, R.id.turn_on_bluetooth_btn})
    public void Click(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.img_scan:
                // With Bluetooth off, the tap only shows a hint.
                if (!MyApplication.bleManager.isBlueEnable()) {
                    count = 0;
                    hintTxt.setText(getString(R.string.need_turn_on_bluetooth));
                    return;
                }
                // While scan_flag is false a scan or add is already running, so the tap is
                // ignored.
                if (scan_flag) {
                    hintTxt.setText("");
                    imgScan.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            animationDrawable.start();
                            return true;
                        }
                    });

                    checkPermissions();
                }
                break;
            case R.id.solution_method_btn:
                break;
            case R.id.turn_on_bluetooth_btn:
                // If Bluetooth is already on, a toast says so; otherwise it is requested.
                if (MyApplication.bleManager != null && MyApplication.bleManager.isBlueEnable()) {
                    BaseActivity.showToast(mContext, getString(R.string.bluetooth_is_opened));
                } else {
                    MyApplication.bleManager.enableBluetooth();
                    hintTxt.setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sorts the list in place by ascending RSSI. If getRssi throws, the values not yet read stay 0
     * for that comparison.
     */
    private void listSort(List<ScanResult> list) {
        Collections.sort(list, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult result1, ScanResult result2) {
                int rssi1 = 0;
                int rssi2 = 0;
                try {
                    rssi1 = result1.getRssi();
                    rssi2 = result2.getRssi();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return rssi1 - rssi2;
            }
        });
    }


    /**
     * Starts a scan when fine location is granted; otherwise it requests the permission with code
     * 12, and the flow continues in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        count=0;
        // Clears everything posted on mHandler; the 300 ms write uses its own Handler and is not
        // affected.
        mHandler.removeCallbacksAndMessages(null);
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
                // Once the permission is granted, num restarts, and the hint and scan_flag reflect
                // whether Bluetooth is on.
                num=0;
                if (MyApplication.bleManager.isBlueEnable()) {
                    // scan_flag false blocks further scan taps until this attempt ends.
                    scan_flag = false;
                    imgScan.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            animationDrawable.start();
                            return true;
                        }
                    });
                    hintTxt.setText(getString(R.string.on_search));
                } else {
                    scan_flag = true;
                    hintTxt.setText(getString(R.string.need_turn_on_bluetooth));
                }
            } else {
                Log.i("rock", "permissionDeniedList");
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            Log.i("rock", "!permissionDeniedList.isEmpty()");
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, 12);
        }
    }

    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // The first grant binds the service, and its onServiceConnected starts the scan;
                // later grants reuse the bound service and rescan with a cleared list.
                if (mBluetoothService == null) {
                    Log.i("ROCK", "bindService");
                    bindService();
                } else {
                    Log.i("ROCK", "onPermissionGranted:mBluetoothService!=null");
                    scanResults.clear();
                    mBluetoothService.scanDevice(uuids);
                }
                break;
        }
    }


    @Override
    public void unbindService() {
        // Unbinds mServiceConnection; onDestroy calls this only when the service had connected.
        unbindService(mServiceConnection);
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 12, the request sent by checkPermissions, is handled. Each granted entry is
        // passed on; denied or cancelled ones leave the screen unchanged.
        if (requestCode == 12) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i]);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the connection is closed, so callbacks that arrive from now on skip view
        // updates. Closing and unbinding happen only if the service connected.
        isDestory = true;
        if (mBluetoothService != null) {
            mBluetoothService.closeConnect();
            unbindService();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the screen as leaving as soon as back is pressed, before onDestroy runs.
        isDestory = true;
    }


}
