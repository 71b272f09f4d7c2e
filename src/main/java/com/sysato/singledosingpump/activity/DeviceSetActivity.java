/*
 * Shows the settings screen for one dosing pump: it binds to the Bluetooth service, connects to
 * the device whose mac came in the intent, and lets the user rename the device, make its light
 * flash or remove it. Connection callbacks from the service set flag, which gates the flash
 * command, and close the waiting dialog once services are found. The flash command is queued in
 * the shared ModbusCommand singleton, turned into bytes and written. Notifications are saved into
 * that same object, and register-write replies trigger a further write. Renames go to shared
 * preferences, and removal deletes the device's database rows and returns RESULT_OK.
 */
package com.sysato.singledosingpump.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.clj.fastble.data.ScanResult;
import com.clj.fastble.exception.BleException;
import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.model.DeviceInfoModel;
import com.sysato.singledosingpump.service.BluetoothService;
import com.sysato.singledosingpump.sockets.ModbusCommand;
import com.sysato.singledosingpump.utils.ReadWriteUilt;
import com.sysato.singledosingpump.utils.SQLiteHelper;
import com.sysato.singledosingpump.utils.SharePreferenceUtil;
import com.sysato.singledosingpump.view.DialogWaiting;
import com.sysato.singledosingpump.view.EditDialogSingle;

public class DeviceSetActivity extends BaseActivity implements BluetoothService.Callback {
    @Bind(R.id.name_layout)
    LinearLayout nameLayout;
    @Bind(R.id.calibration_layout)
    LinearLayout calibrationLayout;
    @Bind(R.id.name_content_txt)
    TextView nameContentTxt;
    @Bind(R.id.calibration_content_txt)
    TextView calibrationContentTxt;
    @Bind(R.id.lit_device)
    Button btnLitDevice;
    @Bind(R.id.remove_device)
    Button btnRemoveDevice;


    Context mContext;
    DeviceInfoModel deviceInfoModel;
    MyCountDownTimer myCountDownTimer;
    ModbusCommand modbusCommand;
    DialogWaiting dialogWaiting;
    SQLiteDatabase sqLiteDatabase;
    SQLiteHelper sqLiteHelper;
    //名字的键值
    String snKey;
    String group;
    String name;
    SharePreferenceUtil spUtil = null;
    /**
     * Set by both onBackPressed and onDestroy; the countdown timer checks it before touching the
     * button text.
     */
    boolean isDestory = false;
    boolean isOnCountDown = false;
    // 蓝牙service,负责后台与蓝牙模块的交互
    BluetoothService mBluetoothService;

    String mac;
    /**
     * True after onConnectSuccess until a later onConnectFail or onDisConnected; while it is false
     * the flash button only shows a disconnected toast.
     */
    boolean flag;

    BluetoothDevice bluetoothDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set);
        ButterKnife.bind(this);
        mContext = this;
        initMainToolBar(getString(R.string.my_device));
        // The intent carries the model, mac, groups, name and snKey. The mac drives the
        // connection, while removal deletes by the model's own mac.
        deviceInfoModel = (DeviceInfoModel) getIntent().getSerializableExtra("device_info_model");
        mac = getIntent().getStringExtra("mac");
        group = getIntent().getStringExtra("groups");
        devicemac = mac;
        name = getIntent().getStringExtra("name");
        spUtil = new SharePreferenceUtil(this, "sp_name");
        snKey = getIntent().getStringExtra("snKey");
        dialogWaiting = new DialogWaiting(DeviceSetActivity.this, R.style.dialog_wating_style);
        // The waiting dialog covers the screen while connecting. dissmissDialog is given 10000,
        // and onServicesDiscovered also dismisses the dialog if it is still showing.
        dialogWaiting.show();
        dialogWaiting.dissmissDialog(10000);
        initData();
    }

    private void initData() {
        modbusCommand = ModbusCommand.getInstance();
        sqLiteHelper = new SQLiteHelper(mContext);
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        // A name stored under snKey + "name" wins; the name passed in the intent shows only when
        // the stored value is the default "".
        if(spUtil.getString(snKey + "name","").equals("")){
            nameContentTxt.setText(""+name);
        } else {
            nameContentTxt.setText(spUtil.getString(snKey + "name","") );
        }
        // 连接
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("ROCK", "serivce-connect:" + name);
                // The activity registers itself as the callback before scanAndConnect5 starts, so
                // connection events reach the onConnectSuccess, onConnectFail and other overrides
                // below.
                mBluetoothService = ((BluetoothService.BluetoothBinder) service).getService();
                mBluetoothService.setScanCallback(DeviceSetActivity.this);
                setService(mBluetoothService);
                mBluetoothService.scanAndConnect5(mac);


            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("ROCK", "serivce-Disconnected:" + name);
                // Clearing the reference makes onDestroy skip closeConnect once the service is
                // gone.
                mBluetoothService = null;
            }
        };
        if (mBluetoothService == null) {
            Log.i("ROCK", "mBluetoothService == null");
            bindService();
        } else {
            mBluetoothService.setScanCallback(this);
        }
    }


    @OnClick({R.id.name_layout, R.id.calibration_layout, R.id.lit_device, R.id.remove_device})
    public void Click(View view) {
        switch (view.getId()) {
            case R.id.name_layout:
                final EditDialogSingle editDialogSingle = new EditDialogSingle(mContext, getString(R.string.input_name), "", getString(R.string.btn_dialog_cancel), getString(R.string.btn_dialog_confirm), 2);
                editDialogSingle.setCanceledOnTouchOutside(true);
                editDialogSingle.setClick(new EditDialogSingle.OnClickListener() {
                    @Override
                    public void sure() {
                        String name = editDialogSingle.getStringEdit();
                        // Empty input only shows a toast and leaves the dialog open. A non-empty
                        // name is displayed and saved under the same key that initData reads.
                        if (name.equals("")) {
                            showToast(mContext, getString(R.string.input_can_not_null));
                        } else {
                            nameContentTxt.setText(name);
                            Log.i("ROCK","保存名字键值："+snKey + "name" +"---"+name );
                            spUtil.putString(snKey + "name", name);
                            editDialogSingle.dismiss();
                        }
                    }

                    @Override
                    public void cancel() {
                        editDialogSingle.dismiss();
                    }
                });
                editDialogSingle.show();
                break;

            case R.id.lit_device:
                if (flag){
                    // The timer is created once and reused; each start runs a fresh six-second
                    // countdown with one-second ticks.
                    if (myCountDownTimer == null) {
                        myCountDownTimer = new MyCountDownTimer(6000, 1000);
                    }

                    // While the countdown runs, the button text differs from the lit_device
                    // string, so taps during flashing send nothing.
                    if (btnLitDevice.getText().equals(getString(R.string.lit_device))) {
                        // The shared command object is cleared first so that only this command is
                        // serialised. valueCoil[0] is set to 1 and a "2 5 0" command string is
                        // queued; 0x05 is the Modbus write-single-coil function code.
                        modbusCommand.clearCommand();
                        myCountDownTimer.start();
                        if (mBluetoothService != null) {
                            modbusCommand.valueCoil[0] = 1;
                            String command = String.format("%d %d %d", 2, 0x05, 0);
                            modbusCommand.addCommand(command);
                            byte[] bytes = ReadWriteUilt.getbytes(modbusCommand);
                            write(bytes);
                        }
                    }
                } else {
                    showToast(mContext, getString(R.string.device_is_disconnect));
                }
                break;
            case R.id.remove_device:
                final EditDialogSingle editDialog = new EditDialogSingle(mContext, getString(R.string.sure_remove_device), "", getString(R.string.btn_dialog_cancel), getString(R.string.btn_dialog_confirm), 3);
                editDialog.setCanceledOnTouchOutside(true);
                editDialog.setClick(new EditDialogSingle.OnClickListener() {
                    @Override
                    public void sure() {
                        //断开连接
                        mBluetoothService.closeConnect();
                        //删除数据库
                        String mac = deviceInfoModel.getMac();
                        // Rows are matched on the mac column, so every row with that mac is
                        // deleted.
                        sqLiteDatabase.delete(SQLiteHelper.table_name, "mac=?", new String[]{mac});

                        showToast(mContext,getString(R.string.remove_success));

                        editDialog.dismiss();
                        // The connection is closed and the rows are deleted before RESULT_OK is
                        // set and the screen finishes.
                        setResult(RESULT_OK);
                        finish();
                    }


                    @Override
                    public void cancel() {
                        editDialog.dismiss();
                    }
                });
                editDialog.show();

                break;
        }
    }


    @Override
    public void onScanning(ScanResult result) {

    }

    @Override
    public void onScanComplete() {

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onConnectSuccess(BluetoothGatt gatt) {
        showToast(mContext, getString(R.string.connect_success));
        flag=true;

    }


    @Override
    public void onConnectFail(BleException e) {
        // Error code 103 gets the device-not-found message and every other failure gets the
        // generic message. In both cases flag drops to false.
        if (e.getCode() == 103) {//没找到设备
            showToast(mContext, getString(R.string.can_not_find_device));

        } else {
            showToast(mContext, getString(R.string.connect_failed));

        }
        flag=false;
    }

    @Override
    public void onDisConnected() {

        flag=false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        Log.i(TAG,"onServicesDiscovered");
        // The check avoids dismissing a dialog that has already closed.
        if (dialogWaiting.isShowing()){
            dialogWaiting.dismiss();
        }
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The raw value is saved into modbusCommand first, and then the first two bytes choose the
        // follow-up. With 0x06 or 0x10, the Modbus write-register codes, the bytes are rebuilt and
        // written only if non-empty. A 0x05 reply only shows the flashing toast. For example, a
        // reply starting 02 06 leads to another write when getbytes returns data.
        byte[] byteSource = characteristic.getValue();
        ReadWriteUilt.saveData(characteristic.getValue(), modbusCommand);
        if(byteSource[0] == 2&&(byteSource[1] == 0x06||byteSource[1] == 0x10)){
            byte[]  messgae= ReadWriteUilt.getbytes(modbusCommand);
            if(messgae!=null&&messgae.length>0) {
                write(ReadWriteUilt.getbytes(modbusCommand));
            }
        } else if(byteSource[0] == 2&&(byteSource[1] == 0x05)){
            showToast(mContext, getString(R.string.start_flashing));
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before super.onBackPressed finishes the activity, so the caller
        // receives it on back.
        setResult(RESULT_OK);
        super.onBackPressed();
        isDestory = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is null if it was never connected or has disconnected, and closeConnect is
        // then skipped.
        if (mBluetoothService != null) {
            mBluetoothService.closeConnect();
        }
        isDestory = true;
        sqLiteHelper.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen that returns RESULT_OK makes this screen report RESULT_OK, show the
        // group-success toast and finish; other results are ignored.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            showToast(mContext, getString(R.string.group_success));
            finish();
        }
    }

    //灯闪烁倒计时
    class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    总时间
         * @param countDownInterval 间隔时间
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            // Here millisInFuture is 6000 and countDownInterval is 1000, giving about six ticks
            // before onFinish.
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            //倒计时结束后回调
            if (!isDestory) {
                btnLitDevice.setText(getString(R.string.lit_device));
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //每隔countDownInterval毫秒回调
            if (!isDestory) {
                // Integer division truncates, so 4980 ms left shows "(4)" and the label steps down
                // one second per tick.
                int time = (int) (millisUntilFinished / 1000);
                btnLitDevice.setText(getString(R.string.device_light_is_flashing) + "(" + time + ")");
            }

        }
    }

}
