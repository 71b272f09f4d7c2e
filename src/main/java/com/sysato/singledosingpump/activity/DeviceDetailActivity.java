/*
 * Shows and edits one dosing pump's settings over Bluetooth in three modes: manual, circle
 * (repeated dosing) and plan (timed daily or weekly doses). Register and coil values are read from
 * the shared ModbusCommand singleton, and the matching mode view is inflated into mainLayout. On
 * each user edit the code stores new values in valueHold/valueCoil, queues command strings after
 * clearCommand, serializes them with ReadWriteUilt.getbytes and writes them through the bound
 * BluetoothService. Device replies reach onCharacteristicChanged, which refreshes fields and then
 * passes the bytes to ReadWriteUilt.saveData; by the returned type it confirms, sends what is
 * still queued, or reports an error. CountDownTimer subclasses drive the remaining-time labels and
 * undo the plan switch when no success reply arrives in time.
 */
package com.sysato.singledosingpump.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.clj.fastble.data.ScanResult;
import com.clj.fastble.exception.BleException;
import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.application.MyApplication;
import com.sysato.singledosingpump.service.BluetoothService;
import com.sysato.singledosingpump.sockets.ModbusCommand;
import com.sysato.singledosingpump.utils.Constants;
import com.sysato.singledosingpump.utils.ReadWriteUilt;
import com.sysato.singledosingpump.utils.SharePreferenceUtil;
import com.sysato.singledosingpump.view.CustomerListView;
import com.sysato.singledosingpump.view.DialogWaiting;
import com.sysato.singledosingpump.view.EditDialogSingle;
import com.sysato.singledosingpump.view.RxDialogSure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDetailActivity extends BaseActivity implements BluetoothService.Callback {

    /**
     * Labels for the mode picker; index 0, 1 and 2 correspond to the values 1, 2 and 3 held in
     * valueHold[19], as used by initData and by showDialog type 3.
     */
    String[] modes;
    @Bind(R.id.main_layout)
    LinearLayout mainLayout;
    @Bind(R.id.mode_select_txt)
    TextView modeSelectTxt;
    /**
     * Copy of valueHold[19] taken in initData: 1 builds the manual view, 2 the circle view, 3 the
     * plan view, and any other value leaves mainLayout as it was.
     */
    int modeIndex;
    LayoutInflater layoutInflater;
    Context mContext;
    View viewManual;
    //手动模式
    LinearLayout dripTimeLayout;
    TextView dripTimeTxt;
    TextView manualBtn;
    /**
     * Taken from valueCoil[2]: 0 shows the start label on manualBtn, any other value shows the
     * close label, and the click handler decides what to send by that label text.
     */
    int manualSwitchState;
    /**
     * Manual run length in seconds, written to valueHold[20] on start; initViewManual resets it to
     * 10 on each rebuild, and the edit dialog accepts 0 to 60000.
     */
    int manualDripTime = 10;  //默认十S

    /**
     * Counts down a manual run on dripTimeTxt; cancelled when the user stops the pump or when a
     * register-20 echo arrives in onCharacteristicChanged.
     */
    MyCouterDownTimer myCouterDownTimer;

    //循环模式
    View viewCircle;
    ToggleButton circleToggleBtn;
    LinearLayout circleNumLayout;
    LinearLayout singleDripTimeLayout;
    LinearLayout stopTimeLayout;
    LinearLayout remainTimeLayout;
    TextView circleNumTxt;
    TextView singleDripTimeTxt;
    TextView stopTimeTxt;
    TextView remainTimesTxt;
    /**
     * Taken from valueCoil[4]; 0 unchecks and 1 checks the circle toggle, other values leave the
     * toggle at its layout default.
     */
    int circleSwitchState;
    /**
     * Counts down the remaining cycles on remainTimesTxt while circle mode runs with a nonzero
     * cycle count.
     */
    CircleCouterDownTimer circleCouterDownTimer;

    /**
     * Pause between circle doses in seconds, mirrored from valueHold[21].
     */
    int stopTime;
    /**
     * Length of one circle dose in seconds, mirrored from valueHold[22]; the edit dialog rejects
     * 0.
     */
    int singleDripTime;
    /**
     * High byte of valueHold[23]; the circle timer decrements it on each tick, e.g. valueHold[23]
     * = 0x0305 gives 3 here.
     */
    int remainTimes;
    /**
     * Low byte of valueHold[23], the configured cycle count (0 to 200 from the dialog), e.g.
     * 0x0305 gives 5; 0 means no countdown is started.
     */
    int circleTime;

    //计划模式
    View viewPlan;
    TextView titrationCycleTxt;
    ToggleButton planToggleBtn;
    LinearLayout everyWeekLayout;
    TextView weekDaySelectTxt;
    TextView totalTimeTxt;
    CustomerListView customerListView;
    LinearLayout addPlanLayout;
    /**
     * Mirrors valueCoil[3]; updated with the coil when the plan toggle listener sends a change.
     */
    int planSwitchState;

    //对话框相关
    AlertDialog myDialog;
    /**
     * Seven weekday flags set by PopAdapter checkboxes, index 0 being the first weekday label;
     * cleared each time the week picker opens and turned into a bit mask by the confirm button.
     */
    boolean[] ischecks;
    TextView sureTxt;
    TextView cancelTxt;
    /**
     * Weekday bit mask from valueHold[25]; bit 0 corresponds to ischecks[0] and the R.string.one
     * label.
     */
    int weekDay;
    /**
     * Selected weekday labels joined with "、"; built by initViewPlan or the week picker and shown
     * on weekDaySelectTxt after a successful reply.
     */
    String weeks = "";
    /**
     * Plan cycle from valueHold[24]: 1, 2 and 3 are the day intervals and 4 is weekly, which shows
     * the weekday row.
     */
    int dripCycle;

    /**
     * Result of ReadWriteUilt.saveData for the last reply: 1 is handled as success, 2 makes the
     * code write whatever getbytes still yields, 3 and 4 show a communication error.
     */
    int type;
    BluetoothService mBluetoothService;  //蓝牙操作类
    SharePreferenceUtil spUtil = null;
    String snKey;
    String nick;
    String MAC;
    /**
     * Cleared when a plan toggle change is sent and set by a type-1 reply; MyCountDownTimer undoes
     * the toggle if it is still false after 2300 ms.
     */
    boolean isPressSuccess;

    //进度提示
    DialogWaiting dialogWaiting;
    /**
     * Timer started per plan toggle change; a new change cancels the previous one so only the
     * latest can undo the toggle.
     */
    MyCountDownTimer mCountDownTimer;
    /**
     * Set in onBackPressed and onDestroy; replies and timer callbacks check it so they stop
     * touching views after the screen closes.
     */
    boolean isDestory;
    /**
     * Gate for the plan toggle listener; cleared while the code flips the toggle itself so that
     * flip sends no command.
     */
    boolean isCanOpen;  //是否可以开关
    /**
     * Gate for the circle toggle listener; cleared around programmatic setChecked calls so only
     * user changes send commands.
     */
    boolean isCanSwitch; //循环开关
    ModbusCommand modbusCommand;
    /**
     * Adapter of the plan list; it reads mList directly, so notifyDataSetChanged is needed after
     * each change to mList.
     */
    MyAdapter mAdapter;
    /**
     * Plan rows, each a map of duration, hour, minute, position (register slot 0 to 11, so time is
     * in valueHold[38 + position] and duration in valueHold[26 + position]) and time as "HH:mm";
     * kept sorted by listSort.
     */
    List<Map<String, Object>> mList = new ArrayList<>();
    /**
     * 1 when AddPlanActivity was opened to add a plan, 2 when opened to edit one; set just before
     * startActivityForResult.
     */
    int planSetType;        //计划模式设置类型
    /**
     * Sum of the plan durations in seconds, shown on totalTimeTxt.
     */
    int dripTotalTime;
    View lineView;       //计划表与底部按钮之间的线条

    /**
     * Pattern whose fixed field order lets synchTime split the formatted string on space, "-" and
     * ":" by position.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        ButterKnife.bind(this);
        //ModbusCommand初始化
        modbusCommand = ModbusCommand.getInstance();
        mContext = this;
        // Both the stored device serial and, via snKey + "name", its custom nickname live in this
        // preference file; an empty nickname falls back to the default device label.
        spUtil = new SharePreferenceUtil(this, "sp_name");
        snKey = spUtil.getString("sn", "");
        if (spUtil.getString(snKey + "name", "").equals("")) {
            nick = getString(R.string.my_device);
        } else {
            nick = spUtil.getString(snKey + "name", "");
        }
        initMainToolBar(nick);
        MAC = spUtil.getString("mac", "");
        // devicemac receives the same stored MAC used below for scanAndConnect5.
        devicemac = MAC;
        layoutInflater = LayoutInflater.from(mContext);
        modes = new String[]{getString(R.string.manual_mode),
                getString(R.string.circle_mode), getString(R.string.plan_mode)};
        // One flag per weekday, matching the seven labels offered by the week picker.
        ischecks = new boolean[]{false, false, false, false, false, false, false};
        dialogWaiting = new DialogWaiting(this, R.style.dialog_wating_style);
        // Once bound, the service gets this activity as its callback; if the BLE manager is not
        // connected it scans and connects to MAC, otherwise it checks the device clock and offers
        // a time sync.
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.i("ROCK", "serivce-connect:" + componentName);
                mBluetoothService = ((BluetoothService.BluetoothBinder) iBinder).getService();
                mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                setService(mBluetoothService);
                Log.i(TAG, "Connect-MAC:" + MAC);
                if (!MyApplication.bleManager.isConnected()) {
                    mBluetoothService.scanAndConnect5(MAC);
                } else {
                    // A device clock more than ten minutes from the phone clock raises a
                    // non-cancelable dialog whose confirm button runs synchTime.
                    if (verCuttentTime()) {
                        final RxDialogSure rxDialogSure = new RxDialogSure(mContext);
                        rxDialogSure.setCanceledOnTouchOutside(false);
                        rxDialogSure.setContent(getString(R.string.sync_hint));
                        rxDialogSure.setCancelable(false);
                        rxDialogSure.getSureView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                synchTime();
                                rxDialogSure.dismiss();
                            }
                        });
                        rxDialogSure.show();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.i("ROCK", "serivce-Disconnected:" + componentName);
                mBluetoothService = null;
            }
        };
        // In a fresh onCreate the service field is still null, so binding starts here and the
        // wiring happens in onServiceConnected.
        if (mBluetoothService == null) {
            Log.i("ROCK", "mBluetoothService == null");
            bindService();
        } else {
            mBluetoothService.setScanCallback(this);
        }
        // initData builds the mode view from the stored register values before initClick attaches
        // the mode picker, so the screen reflects the last values read from the device.
        initData();
        initClick();
    }

    /**
     * 判断时间是否同步过来，如果设备时间与系统时间差别超过10分钟，则需要进行同步
     */
    private boolean verCuttentTime() {
        // Reads valueHold[9] through [14] as year, month (1-based, hence month - 1 for Calendar),
        // day, hour, minute and second in local time and returns true when the gap to the phone
        // clock is strictly over 600000 ms in either direction; the Calendar keeps the current
        // millisecond field, so the result can differ by under a second.
        long systemCurrent = System.currentTimeMillis();
        int year = modbusCommand.valueHold[9];
        int month = modbusCommand.valueHold[10];
        int day = modbusCommand.valueHold[11];
        int hour = modbusCommand.valueHold[12];
        int minutes = modbusCommand.valueHold[13];
        int second = modbusCommand.valueHold[14];
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minutes, second);
        long compareTime = calendar.getTimeInMillis();
        long min10 = 10 * 60 * 1000;
        if (systemCurrent - compareTime > min10 || compareTime - systemCurrent > min10) {
            return true;
        } else {
            return false;
        }
    }

    private void initClick() {
        // Opens the bottom picker with type 3, whose item clicks write the new mode to
        // valueHold[19].
        modeSelectTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(modes, 3);
            }
        });
    }

    /**
     * 同步时间
     */
    private void synchTime() {
        // Clears the shared queue so only the time commands below are sent in this batch.
        modbusCommand.clearCommand();
        Date date = new Date();
        String dateStr = simpleDateFormat.format(date);
        //寄存器一个地址存两个字节，每个值占8位，所以需要进行处理
        int year = Integer.parseInt(dateStr.split(" ")[0].split("-")[0]) - 2000;   //减去2000，防止溢出8个位
        int month = Integer.parseInt(dateStr.split(" ")[0].split("-")[1]); //月份
        int day = Integer.parseInt(dateStr.split(" ")[0].split("-")[2]);//日期
        int hour = Integer.parseInt(dateStr.split(" ")[1].split(":")[0]);//时
        int minutes = Integer.parseInt(dateStr.split(" ")[1].split(":")[1]);//分
        int second = Integer.parseInt(dateStr.split(" ")[1].split(":")[2]);//秒
        //按照寄存器的顺序，一个地址放两个数
        modbusCommand.valueHold[9] = year << 8 | month;
        // Two 8-bit fields share one register, high byte first; e.g. day 17 and hour 9 give 17 <<
        // 8 | 9 = 4361. Subtracting 2000 from the year keeps it within 8 bits.
        modbusCommand.valueHold[10] = day << 8 | hour;
        modbusCommand.valueHold[11] = minutes << 8 | second;
        // Coil 1 is set to 1 and written after the data in this and most other batches in this
        // class.
        modbusCommand.valueCoil[1] = 1;
        // %d prints the hex literals in decimal, so this queues "2 16 9 3": a multi-register write
        // (Modbus function 16) of three registers starting at 9, exactly the three packed values
        // above.
        String command1 = String.format("%d %d %d %d", 2, 0x10, 0x0009, 3);
        modbusCommand.addCommand(command1);
        // Queues "2 5 1", a single-coil write (Modbus function 5) of coil 1.
        String command2 = String.format("%d %d %d", 2, 0x05, 1);
        modbusCommand.addCommand(command2);
        Log.i(TAG, "year:" + year + "-month:" + month + "-day:-hour:" + hour + "-minute:" + minutes + "-second:" + second);
        // Without a bound service nothing is written and the queued commands stay in the shared
        // object until the next clearCommand.
        if (mBluetoothService != null) {
            mBluetoothService.setScanCallback(this);
            Log.i(TAG, "tongbu");
            write(ReadWriteUilt.getbytes(modbusCommand));
        }
    }

    private void initData() {
        // Each call inflates a fresh view for the mode, rebinds its listeners and replaces the
        // content of mainLayout; it also runs again when a register-20 echo arrives.
        modeIndex = modbusCommand.valueHold[19];
        if (modeIndex == 1) {  //手动模式
            modeSelectTxt.setText(modes[0]);
            viewManual = layoutInflater.inflate(R.layout.manual_layout, null);
            //初始化相应界面
            initViewManual();
            mainLayout.removeAllViews();
            Log.i(TAG, "modeIndex:" + modeIndex);
            mainLayout.addView(viewManual);
        } else if (modeIndex == 2) {  //循环模式
            modeSelectTxt.setText(modes[1]);
            viewCircle = layoutInflater.inflate(R.layout.circle_layout, null);
            initViewCircle();
            mainLayout.removeAllViews();
            Log.i(TAG, "modeIndex:" + modeIndex);
            mainLayout.addView(viewCircle);
        } else if (modeIndex == 3) {  //计划模式
            modeSelectTxt.setText(modes[2]);
            viewPlan = layoutInflater.inflate(R.layout.plan_layout, null);
            initViewPlan();
            mainLayout.removeAllViews();
            Log.i(TAG, "modeIndex:" + modeIndex);
            mainLayout.addView(viewPlan);
        }
    }


    private void initViewManual() {
        if (viewManual != null) {
            // The run length returns to 10 s on each rebuild, independent of valueHold[20].
            manualDripTime = 10;
            dripTimeLayout = viewManual.findViewById(R.id.drip_time_layout);
            dripTimeTxt = viewManual.findViewById(R.id.drip_time_range_txt);
            manualBtn = viewManual.findViewById(R.id.manual_btn);
            // The coil state picks the button label, and that label is what both click handlers
            // compare against.
            manualSwitchState = modbusCommand.valueCoil[2];
            if (manualSwitchState == 0) {
                manualBtn.setText(getString(R.string.start_));
            } else {
                manualBtn.setText(getString(R.string.close_));
            }
            dripTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The run length cannot be edited while the button shows the close label, i.e.
                    // while a run is active.
                    if (manualBtn.getText().toString().equals(getString(R.string.close_))) {
                        return;
                    }
                    final EditDialogSingle editDialogSingle = new EditDialogSingle(mContext, getString(R.string.drip_time), "", getString(R.string.cancel), getString(R.string.sure), 0);
                    editDialogSingle.setCanceledOnTouchOutside(true);
                    editDialogSingle.setClick(new EditDialogSingle.OnClickListener() {
                        @Override
                        public void sure() {
                            // -1 from the dialog is treated as non-numeric input; values over
                            // 60000 are rejected, and 0 is accepted.
                            int editTimeNum = editDialogSingle.getEditNum();
                            if (editTimeNum == -1) {
                                BaseActivity.showToast(mContext, getString(R.string.value_is_num));
                                return;
                            }
                            if (editTimeNum > 60000) {
                                BaseActivity.showToast(mContext, getString(R.string.time_num_is_too_large));
                                return;
                            }
                            manualDripTime = editTimeNum;
                            dripTimeTxt.setText(manualDripTime + "s");
                            editDialogSingle.dismiss();
                        }

                        @Override
                        public void cancel() {
                            editDialogSingle.dismiss();
                        }
                    });
                    editDialogSingle.show();
                }
            });
            manualBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Start branch: writes the run length to register 20 (Modbus function 6,
                    // single register), then sets coil 2, in that order, in one batch.
                    if (mBluetoothService != null && manualBtn.getText().toString().equals(getString(R.string.start_))) {
                        modbusCommand.clearCommand();
                        modbusCommand.valueHold[20] = manualDripTime;
                        String command1 = String.format("%d %d %d", 2, 0x06, 20);
                        modbusCommand.addCommand(command1);
                        modbusCommand.valueCoil[2] = 1;
                        String command2 = String.format("%d %d %d", 2, 0x05, 2);
                        modbusCommand.addCommand(command2);
                        if (mBluetoothService != null) {
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                            DeviceDetailActivity.this.write(ReadWriteUilt.getbytes(modbusCommand));
                        }
                        dripTimeTxt.setText(manualDripTime + "s");
                        // A zero length starts no countdown and only shows the pump-running toast;
                        // the button still switches to the close label.
                        if (manualDripTime == 0) {
                            BaseActivity.showToast(mContext, getString(R.string.pump_is_been_running));
                        } else {
                            // Seconds become milliseconds with one tick per second; e.g. 10 gives
                            // 10000 ms, and the maximum 60000 gives 60000000 ms, which fits in an
                            // int.
                            myCouterDownTimer = new MyCouterDownTimer(manualDripTime * 1000, 1000);
                            myCouterDownTimer.start();
                        }
                        manualBtn.setText(getString(R.string.close_));
                    } else if (mBluetoothService != null && manualBtn.getText().toString().equals(getString(R.string.close_))) {  //停止
                        // Stop branch: only the coil 2 write is queued; valueHold[20] is zeroed
                        // locally but not sent in this batch.
                        modbusCommand.clearCommand();
                        modbusCommand.valueHold[20] = 0;
                        modbusCommand.valueCoil[2] = 0;
                        String command5 = String.format("%d %d %d", 2, 0x05, 2);
                        modbusCommand.addCommand(command5);
                        if (mBluetoothService != null) {
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                            write(ReadWriteUilt.getbytes(modbusCommand));
                        }
                        dripTimeTxt.setText(manualDripTime + "s");
                        if (myCouterDownTimer != null) {
                            myCouterDownTimer.cancel();
                        }
                        manualBtn.setText(getString(R.string.start_));
                    }
                }
            });
        }
    }

    private void initViewCircle() {
        // Kept false while the toggle is set from the coil so that setChecked does not send a
        // command.
        isCanSwitch = false;
        if (viewCircle != null) {
            circleToggleBtn = viewCircle.findViewById(R.id.toggleBtn);
            circleNumLayout = viewCircle.findViewById(R.id.circle_num_layout);
            circleNumTxt = viewCircle.findViewById(R.id.circle_num_txt);
            singleDripTimeLayout = viewCircle.findViewById(R.id.single_drip_time_layout);
            singleDripTimeTxt = viewCircle.findViewById(R.id.single_drip_time_txt);
            stopTimeLayout = viewCircle.findViewById(R.id.stop_time_layout);
            stopTimeTxt = viewCircle.findViewById(R.id.stop_time_txt);
            remainTimeLayout = viewCircle.findViewById(R.id.remain_times_layout);
            remainTimesTxt = viewCircle.findViewById(R.id.remain_times_txt);

            // A coil value other than 0 or 1 leaves the toggle as the layout had it.
            circleSwitchState = modbusCommand.valueCoil[4];
            if (circleSwitchState == 0) {
                circleToggleBtn.setChecked(false);
            } else if (circleSwitchState == 1) {
                circleToggleBtn.setChecked(true);
            }
            isCanSwitch = true;
            // valueHold[23] packs remaining cycles in the high byte and configured cycles in the
            // low byte; e.g. 0x0A14 gives remainTimes 10 and circleTime 20.
            remainTimes = (modbusCommand.valueHold[23] >> 8) & 0xFF; //高八位为剩余循环次数
            circleTime = (modbusCommand.valueHold[23] & 0xFF);  //低八位为设置的循环次数
            remainTimesTxt.setText(remainTimes + getString(R.string.unit_time));
            circleNumTxt.setText(circleTime + getString(R.string.unit_time));
            singleDripTime = modbusCommand.valueHold[22];
            singleDripTimeTxt.setText(singleDripTime + getString(R.string.second));
            stopTime = modbusCommand.valueHold[21];
            stopTimeTxt.setText(stopTime + getString(R.string.second));
            // Cycle length c = singleDripTime + stopTime seconds; the total is remainTimes * c *
            // 1001 ms and the interval c * 999 ms, e.g. 3 cycles of 5 + 10 s give 45045 ms with
            // ticks every 14985 ms, so ticks fall about once per cycle.
            if (circleToggleBtn.isChecked() && circleTime != 0) {  //switch:开，循环次数不是：0次（无限循环）
                circleCouterDownTimer = new CircleCouterDownTimer(remainTimes * (singleDripTime + stopTime) * 1001, (singleDripTime + stopTime) * 999);
                circleCouterDownTimer.start();
            } else if (circleToggleBtn.isChecked() && circleTime == 0) { //switch:开，循环次数是：0次（无限循环）
                circleNumTxt.setText(getString(R.string.be_circulating));
            }
            // A user click re-enables the change listener; programmatic changes do not go through
            // this listener.
            circleToggleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isCanSwitch = true;
                }
            });
            circleToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Closes any waiting dialog after 300 ms and blocks the UI thread for the same
                    // time before building the batch.
                    if (isCanSwitch) {
                        try {
                            dialogWaiting.dissmissDialog(300);
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        modbusCommand.clearCommand();
                        dialogWaiting.show();
                        // Shows the progress dialog and asks it to close itself with the value
                        // 2000.
                        dialogWaiting.dissmissDialog(2000);
                        // Switching on restarts the count: remaining equals configured, so both
                        // bytes get circleTime, e.g. 5 gives 5 << 8 | 5 = 1285.
                        if (isChecked) {  //开
                            modbusCommand.valueCoil[4] = 1;
                            remainTimes = circleTime;
                            remainTimesTxt.setText(remainTimes + getString(R.string.unit_time));
                            modbusCommand.valueHold[23] = circleTime << 8 | circleTime;  //第一个circleTime为剩余循环次数
                            String command5 = String.format("%d %d %d", 2, 0x06, 23);
                            modbusCommand.addCommand(command5);
                        } else {  //关
                            modbusCommand.valueCoil[4] = 0;
                        }
                        // Batch order is register 23 (when switching on), then coil 4, then coil
                        // 1; the timer for the new state starts only when the coil-5 reply arrives
                        // in onCharacteristicChanged.
                        modbusCommand.valueCoil[1] = 1;
                        String command2 = String.format("%d %d %d", 2, 0x05, 4);
                        modbusCommand.addCommand(command2);
                        String command1 = String.format("%d %d %d", 2, 0x05, 1);
                        modbusCommand.addCommand(command1);
                        if (mBluetoothService != null) {
                            Log.i(TAG, "开启/关闭循环模式");
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                            write(ReadWriteUilt.getbytes(modbusCommand));
                        }
                    }
                }
            });
            circleNumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cycle count, dose time and pause can be changed only while circle mode is
                    // off.
                    if (circleToggleBtn.isChecked()) {
                        BaseActivity.showToast(mContext, getString(R.string.please_stop_circle));
                        return;
                    }
                    final EditDialogSingle editDialog = new EditDialogSingle(mContext, getString(R.string.circle_num), "", getString(R.string.cancel), getString(R.string.sure), 0);
                    editDialog.setCanceledOnTouchOutside(true);
                    editDialog.setClick(new EditDialogSingle.OnClickListener() {
                        @Override
                        public void sure() {
                            int editNum = editDialog.getEditNum();
                            if (editNum == -1) {
                                BaseActivity.showToast(mContext, getString(R.string.value_is_num));
                                return;
                            }
                            // The 200 limit keeps the count inside the 8-bit low byte of register
                            // 23.
                            if (editNum > 200) {
                                BaseActivity.showToast(mContext, getString(R.string.circle_num_is_too_large));
                                return;
                            }
                            circleTime = editNum;
                            // A count of 0 shows the be_circulating label instead of a number.
                            if (circleTime == 0) {
                                circleNumTxt.setText(getString(R.string.be_circulating));
                            } else {
                                circleNumTxt.setText(circleTime + getString(R.string.unit_time));
                            }
                            modbusCommand.clearCommand();
                            modbusCommand.valueCoil[1] = 1;
                            remainTimes = circleTime;
                            remainTimesTxt.setText(remainTimes + getString(R.string.unit_time));
                            // Saving a new count also resets the remaining count to it, e.g. 7
                            // gives 7 << 8 | 7 = 1799 written to register 23.
                            modbusCommand.valueHold[23] = remainTimes << 8 | circleTime;  //高八位为剩余循环次数
                            String command5 = String.format("%d %d %d", 2, 0x06, 23);
                            modbusCommand.addCommand(command5);
                            String command2 = String.format("%d %d %d", 2, 0x05, 1);
                            modbusCommand.addCommand(command2);
                            if (mBluetoothService != null) {
                                Log.i(TAG, "设置循环次数");
                                mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                                write(ReadWriteUilt.getbytes(modbusCommand));
                            }
                            editDialog.dismiss();
                        }

                        @Override
                        public void cancel() {
                            editDialog.dismiss();
                        }
                    });
                    editDialog.show();
                }
            });
            singleDripTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (circleToggleBtn.isChecked()) {
                        BaseActivity.showToast(mContext, getString(R.string.please_stop_circle));
                        return;
                    }
                    final EditDialogSingle editDialog = new EditDialogSingle(mContext, getString(R.string.single_drip_time), "", getString(R.string.cancel), getString(R.string.sure), 0);
                    editDialog.setCanceledOnTouchOutside(true);
                    editDialog.setClick(new EditDialogSingle.OnClickListener() {
                        @Override
                        public void sure() {
                            int editNum = editDialog.getEditNum();
                            if (editNum == -1) {
                                BaseActivity.showToast(mContext, getString(R.string.value_is_num));
                                return;
                            } else if (editNum == 0) {
                                BaseActivity.showToast(mContext, getString(R.string.value_is_zero));
                                return;
                            } else if (editNum > 60000) {
                                BaseActivity.showToast(mContext, getString(R.string.time_is_too_large));
                                return;
                            }
                            // Stored locally, written to valueHold[22] and sent as a
                            // single-register write followed by coil 1.
                            singleDripTime = editNum;
                            singleDripTimeTxt.setText(singleDripTime + getString(R.string.second));
                            modbusCommand.clearCommand();
                            modbusCommand.valueCoil[1] = 1;
                            modbusCommand.valueHold[22] = singleDripTime;
                            String command5 = String.format("%d %d %d", 2, 0x06, 22);
                            modbusCommand.addCommand(command5);
                            String command2 = String.format("%d %d %d", 2, 0x05, 1);
                            modbusCommand.addCommand(command2);
                            if (mBluetoothService != null) {
                                Log.i(TAG, "设置循环模式单次滴定时间");
                                mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                                write(ReadWriteUilt.getbytes(modbusCommand));
                            }
                            editDialog.dismiss();
                        }

                        @Override
                        public void cancel() {
                            editDialog.dismiss();
                        }
                    });
                    editDialog.show();
                }
            });
            stopTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (circleToggleBtn.isChecked()) {
                        BaseActivity.showToast(mContext, getString(R.string.please_stop_circle));
                        return;
                    }
                    final EditDialogSingle editDialog = new EditDialogSingle(mContext, getString(R.string.stop_time), "", getString(R.string.cancel), getString(R.string.sure), 0);
                    editDialog.setCanceledOnTouchOutside(true);
                    editDialog.setClick(new EditDialogSingle.OnClickListener() {
                        @Override
                        public void sure() {
                            int editNum = editDialog.getEditNum();
                            if (editNum == -1) {
                                BaseActivity.showToast(mContext, getString(R.string.value_is_num));
                                return;
                            }
                            if (editNum > 60000) {
                                BaseActivity.showToast(mContext, getString(R.string.time_is_too_large));
                                return;
                            }
                            // A pause of 0 is allowed here; it is sent to register 21 followed by
                            // coil 1.
                            stopTime = editNum;
                            stopTimeTxt.setText(stopTime + getString(R.string.second));
                            modbusCommand.clearCommand();
                            modbusCommand.valueCoil[1] = 1;
                            modbusCommand.valueHold[21] = stopTime;
                            String command5 = String.format("%d %d %d", 2, 0x06, 21);
                            modbusCommand.addCommand(command5);
                            String command2 = String.format("%d %d %d", 2, 0x05, 1);
                            modbusCommand.addCommand(command2);
                            if (mBluetoothService != null) {
                                Log.i(TAG, "设置循环模式停止时间");
                                mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                                write(ReadWriteUilt.getbytes(modbusCommand));
                            }
                            editDialog.dismiss();
                        }

                        @Override
                        public void cancel() {
                            editDialog.dismiss();
                        }
                    });
                    editDialog.show();

                }
            });
        }
    }


    private void initViewPlan() {
        // Kept false while the toggle is set from valueCoil[3] so that setChecked sends nothing.
        isCanOpen = false;
        if (viewPlan != null) {
            titrationCycleTxt = viewPlan.findViewById(R.id.titration_cycle_txt);
            planToggleBtn = viewPlan.findViewById(R.id.toggleBtn);
            everyWeekLayout = viewPlan.findViewById(R.id.every_week_layout);
            weekDaySelectTxt = viewPlan.findViewById(R.id.week_day_select_txt);
            totalTimeTxt = viewPlan.findViewById(R.id.titration_total_time);
            customerListView = viewPlan.findViewById(R.id.customerListview);
            addPlanLayout = viewPlan.findViewById(R.id.add_plan_layout);
            lineView = viewPlan.findViewById(R.id.line);
            mAdapter = new MyAdapter();
            customerListView.setAdapter(mAdapter);

            planSwitchState = modbusCommand.valueCoil[3];
            if (planSwitchState == 0) {
                planToggleBtn.setChecked(false);
            } else if (planSwitchState == 1) {
                planToggleBtn.setChecked(true);
            }
            isCanOpen = true;
            planToggleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isCanOpen = true;
                }
            });
            planToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Sends the new coil 3 state and arms a 2300 ms timer; without a type-1 reply
                    // before it ends, MyCountDownTimer flips the toggle back.
                    if (isCanOpen) {
                        Log.i(TAG, "setOnCheckedChangeListener");
                        modbusCommand.clearCommand();
                        if (isChecked) {
                            modbusCommand.valueCoil[3] = 1;
                            planSwitchState = 1;
                        } else {
                            modbusCommand.valueCoil[3] = 0;
                            planSwitchState = 0;
                        }
                        modbusCommand.valueCoil[1] = 1;
                        // Batch order: "2 3 23 1" reads one register (Modbus function 3) at 0x17 =
                        // 23, then coil 3 is written, then coil 1.
                        String command2 = String.format("%d %d %d %d", 2, 0x03, 0x0017, 0x0001);
                        modbusCommand.addCommand(command2);
                        String command3 = String.format("%d %d %d", 2, 0x05, 3);
                        modbusCommand.addCommand(command3);
                        String command4 = String.format("%d %d %d", 2, 0x05, 1);
                        modbusCommand.addCommand(command4);
                        if (mBluetoothService != null) {
                            Log.i(TAG, "设置计划模式开关");
                            // Unlike most handlers, the write happens before setScanCallback here.
                            write(ReadWriteUilt.getbytes(modbusCommand));
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                        }
                        isPressSuccess = false;
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                        }
                        // The same 2300 value is used for the timer and for the progress dialog.
                        mCountDownTimer = new MyCountDownTimer(2300, 1000);
                        mCountDownTimer.start();
                        dialogWaiting.show();
                        dialogWaiting.dissmissDialog(2300);
                    }
                }
            });
            // Decodes the weekday mask in valueHold[25] into a label string for weekDaySelectTxt.
            weekDay = modbusCommand.valueHold[25];
            weeks = "";
            // Left-pads the binary text to seven digits so position length - 1 is bit 0; e.g. 5
            // becomes "0000101".
            String binary = Integer.toBinaryString(weekDay);
            Log.i(TAG, "weekDay:" + weekDay + "-" + binary);
            int length = binary.length();
            if (length < 7) {
                for (int i = 0; i < 7 - length; i++) {
                    binary = "0" + binary;
                }
            }
            // Scanning from the high bit and prepending each hit puts the lowest weekday first:
            // for "0000101", j = 4 adds three, j = 6 adds one, giving one、three、 before trimming.
            // Bits above the seventh match no branch.
            for (int j = 0; j < binary.length(); j++) {
                Log.i(TAG, "s.charAt(j):" + binary.charAt(j));
                if (("" + binary.charAt(j)).equals("1")) {
                    if (j == binary.length() - 1) {
                        weeks = getString(R.string.one) + "、" + weeks;
                    } else if (j == binary.length() - 2) {
                        weeks = getString(R.string.two) + "、" + weeks;
                    } else if (j == binary.length() - 3) {
                        weeks = getString(R.string.three) + "、" + weeks;
                    } else if (j == binary.length() - 4) {
                        weeks = getString(R.string.four) + "、" + weeks;
                    } else if (j == binary.length() - 5) {
                        weeks = getString(R.string.five) + "、" + weeks;
                    } else if (j == binary.length() - 6) {
                        weeks = getString(R.string.six) + "、" + weeks;
                    } else if (j == binary.length() - 7) {
                        weeks = getString(R.string.week_seven) + "、" + weeks;
                    }
                }
            }
            // Removes the trailing separator left by the prepend pattern; an empty mask leaves
            // weeks empty.
            if (weeks.length() > 0 && weeks.substring(weeks.length() - 1, weeks.length()).equals("、")) {
                weeks = weeks.substring(0, weeks.length() - 1);
            }
            Log.i(TAG, "weeks:" + weeks);
            weekDaySelectTxt.setText(weeks);
            // Values other than 1 to 4 leave the cycle label and the weekday row as they were.
            dripCycle = modbusCommand.valueHold[24];
            if (dripCycle == 1) {
                titrationCycleTxt.setText(getString(R.string.everyday));
                everyWeekLayout.setVisibility(View.GONE);
            } else if (dripCycle == 2) {
                titrationCycleTxt.setText(getString(R.string.every_two_days));
                everyWeekLayout.setVisibility(View.GONE);
            } else if (dripCycle == 3) {
                titrationCycleTxt.setText(getString(R.string.every_three_days));
                everyWeekLayout.setVisibility(View.GONE);
            } else if (dripCycle == 4) {
                titrationCycleTxt.setText(getString(R.string.everyweek));
                everyWeekLayout.setVisibility(View.VISIBLE);
            }
            // Total is the sum of the twelve duration registers 26 to 37, including empty slots,
            // which add 0.
            dripTotalTime = 0;
            for (int i = 0; i < 12; i++) {
                dripTotalTime += modbusCommand.valueHold[26 + i];
            }
            totalTimeTxt.setText(dripTotalTime + getString(R.string.second));
            mList.clear();
            // Slot i has duration in valueHold[26 + i] and time in valueHold[38 + i] (hour high
            // byte, minute low byte, e.g. 0x081E is 08:30); slots with zero duration are skipped
            // and position keeps i for later writes.
            for (int i = 0; i < 12; i++) {
                Log.i(TAG, "time-volume:" + ((modbusCommand.valueHold[38 + i] >> 8) & 0xFF) + ":" + (modbusCommand.valueHold[38 + i] & 0xFF) + "," + modbusCommand.valueHold[26 + i]);
                if (modbusCommand.valueHold[26 + i] != 0) {
                    Map<String, Object> map = new HashMap<>();
                    int volume = modbusCommand.valueHold[26 + i];
                    int hour = (modbusCommand.valueHold[38 + i] >> 8) & 0xFF;
                    int min = modbusCommand.valueHold[38 + i] & 0xFF;
                    map.put("duration", volume);
                    map.put("hour", hour);
                    map.put("minute", min);
                    map.put("position", i);
                    map.put("time", String.format("%02d:%02d", hour, min));
                    mList.add(map);
                }
                // Sorting, the line visibility and the listener setup below sit inside the slot
                // loop and repeat for each of the twelve slots; the last pass leaves the same
                // result.
                listSort();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                if (mList.size() > 0) {
                    lineView.setVisibility(View.VISIBLE);
                } else {
                    lineView.setVisibility(View.GONE);
                }
                // The clicked index i refers to the sorted mList and comes back as the position
                // extra, which onActivityResult uses as a list index, not a register slot.
                customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(mContext, AddPlanActivity.class);
                        intent.putExtra("position", i);
                        intent.putExtra("plan_set_type", 2);   //计划设置类型：1为增加计划，2为修改计划
                        intent.putExtra("time", mList.get(i).get("time") + "");
                        intent.putExtra("volume", Integer.parseInt(mList.get(i).get("duration") + ""));
                        planSetType = 2;
                        startActivityForResult(intent, Constants.SET_PLAN);
                    }
                });
                // Opens the cycle picker (type 1), closing any picker that is already showing.
                titrationCycleTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (myDialog != null && myDialog.isShowing()) {
                            myDialog.dismiss();
                        }
                        String[] titles = new String[]{getString(R.string.everyday), getString(R.string.every_two_days), getString(R.string.every_three_days), getString(R.string.everyweek)};
                        showDialog(titles, 1);
                    }
                });
                addPlanLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Twelve rows fill the twelve register slots, so a thirteenth plan is
                        // refused here.
                        if (mList.size() >= 12) {
                            BaseActivity.showToast(mContext, getString(R.string.add_plan_limit));
                            return;
                        }
                        Intent intent = new Intent(mContext, AddPlanActivity.class);
                        intent.putExtra("plan_set_type", 1);  //计划设置类型：1为增加计划，2为修改计划
                        intent.putExtra("time", "00:00");
                        intent.putExtra("volume", 0);  //滴定液量
                        planSetType = 1;
                        startActivityForResult(intent, Constants.ADD_PLAN);
                    }
                });
            }
        }
    }

    /**
     * Builds a bottom list dialog: type 1 picks the plan cycle, type 2 is a weekday multi-select
     * confirmed with the sure button, type 3 picks the pump mode. The dialog is shown first and
     * its content set afterwards through the window.
     */
    public void showDialog(final String[] stringArrays, final int type) {
        myDialog = new AlertDialog.Builder(mContext).create();
        myDialog.show();
        myDialog.setCanceledOnTouchOutside(true);
        Window window = myDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.popupAnimation);
        View view = View.inflate(mContext, R.layout.popup_window_view, null);
        CustomerListView listView = view.findViewById(R.id.customerListview);
        PopAdapter adapter = new PopAdapter(stringArrays, type);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Items 0 to 2 save cycle value i + 1 at once; item 3 opens the weekday picker
                // instead, and cycle 4 is written only when that picker is confirmed.
                if (type == 1) {  //滴定周期设置
                    if (i == 0) {
                        titrationCycleTxt.setText(getString(R.string.everyday));
                        saveCircle(1);
                        everyWeekLayout.setVisibility(View.GONE);
                        myDialog.dismiss();
                    } else if (i == 1) {
                        titrationCycleTxt.setText(getString(R.string.every_two_days));
                        saveCircle(2);
                        everyWeekLayout.setVisibility(View.GONE);
                        myDialog.dismiss();
                    } else if (i == 2) {
                        titrationCycleTxt.setText(getString(R.string.every_three_days));
                        saveCircle(3);
                        everyWeekLayout.setVisibility(View.GONE);
                        myDialog.dismiss();
                    } else if (i == 3) {
                        titrationCycleTxt.setText(getString(R.string.everyweek));
                        everyWeekLayout.setVisibility(View.VISIBLE);
                        myDialog.dismiss();
                        String[] titles = new String[]{getString(R.string.weekday1), getString(R.string.weekday2), getString(R.string.weekday3), getString(R.string.weekday4), getString(R.string.weekday5), getString(R.string.weekday6), getString(R.string.weekday7)};
                        showDialog(titles, 2);
                    }
                } else if (type == 3) {
                    modbusCommand.clearCommand();
                    if (i == 0) {
                        modbusCommand.valueHold[19] = 1;
                        modbusCommand.valueCoil[1] = 1;
                        String command1 = String.format("%d %d %d", 2, 0x06, 19);
                        modbusCommand.addCommand(command1);
                        String command2 = String.format("%d %d %d", 2, 0x05, 1);
                        modbusCommand.addCommand(command2);
                        if (mBluetoothService != null) {
                            write(ReadWriteUilt.getbytes(modbusCommand));
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                        }
                        myDialog.dismiss();
                    } else if (i == 1) { //循环模式
                        modbusCommand.valueHold[19] = 2;
                        modbusCommand.valueCoil[1] = 1;
                        // Circle mode also queues "2 3 21 3" (read registers 21 to 23, function 3)
                        // and "2 1 4 1" (read coil 4, Modbus function 1) ahead of the mode write.
                        String command1 = String.format("%d %d %d %d", 2, 3, 0x0015, 3);
                        modbusCommand.addCommand(command1);
                        String command2 = String.format("%d %d %d %d", 2, 1, 0x0004, 1);
                        modbusCommand.addCommand(command2);
                        String command3 = String.format("%d %d %d", 2, 0x06, 19);
                        modbusCommand.addCommand(command3);
                        String command4 = String.format("%d %d %d", 2, 0x05, 1);
                        modbusCommand.addCommand(command4);
                        if (mBluetoothService != null) {
                            write(ReadWriteUilt.getbytes(modbusCommand));
                        }
                        myDialog.dismiss();
                    } else if (i == 2) { //计划模式
                        modbusCommand.valueHold[19] = 3;
                        modbusCommand.valueCoil[1] = 1;
                        // Plan mode queues "2 1 3 1", a read of coil 3, ahead of the mode write.
                        String command1 = String.format("%d %d %d %d", 2, 1, 0x0003, 1);
                        modbusCommand.addCommand(command1);
                        String command2 = String.format("%d %d %d", 2, 0x06, 19);
                        modbusCommand.addCommand(command2);
                        String command3 = String.format("%d %d %d", 2, 0x05, 1);
                        modbusCommand.addCommand(command3);
                        if (mBluetoothService != null) {
                            write(ReadWriteUilt.getbytes(modbusCommand));
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                        }
                        myDialog.dismiss();
                    }
                    // The progress dialog is shown for every item of the type-3 list, with 10000
                    // passed as its close delay.
                    dialogWaiting.show();
                    dialogWaiting.dissmissDialog(10000);
                }
            }
        });

        sureTxt = view.findViewById(R.id.sure);
        cancelTxt = view.findViewById(R.id.cancel);
        // Only the weekday picker needs a confirm button; the other lists act on item click.
        if (type == 1 || type == 3) {
            sureTxt.setVisibility(View.GONE);
        } else if (type == 2) {
            sureTxt.setVisibility(View.VISIBLE);
            // Clears old weekday selections so the mask built on confirm comes only from this
            // opening of the picker.
            Arrays.fill(ischecks, false);
        }
        sureTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modbusCommand.clearCommand();
                weeks = "";
                int length = ischecks.length;
                String s = "";
                // Walks from index 6 down to 0 so s is written high bit first; e.g. ischecks[0]
                // and ischecks[2] true give "0000101", mask 5, label one、three. No selection gives
                // mask 0.
                for (int i = length - 1; i >= 0; i--) {
                    if (ischecks[i]) {
                        s += "1";
                        if (i == 0) {
                            weeks = getString(R.string.one) + "、" + weeks;
                        } else if (i == 1) {
                            weeks = getString(R.string.two) + "、" + weeks;
                        } else if (i == 2) {
                            weeks = getString(R.string.three) + "、" + weeks;
                        } else if (i == 3) {
                            weeks = getString(R.string.four) + "、" + weeks;
                        } else if (i == 4) {
                            weeks = getString(R.string.five) + "、" + weeks;
                        } else if (i == 5) {
                            weeks = getString(R.string.six) + "、" + weeks;
                        } else if (i == 6) {
                            weeks = getString(R.string.week_seven) + "、" + weeks;
                        }
                    } else {
                        s += "0";
                    }
                }
                if (weeks.length() > 0 && weeks.substring(weeks.length() - 1, weeks.length()).equals("、")) {
                    weeks = weeks.substring(0, weeks.length() - 1);
                }

                // The field weeks keeps the label built above, which the success branch of
                // onCharacteristicChanged puts on screen.
                int weekMask = Integer.parseInt(s, 2);
                int cycleVal = 4;
                // Cycle 4 and the mask go out together in one write of two registers starting at
                // 24 (function 16), followed by coil 1.
                modbusCommand.valueHold[24] = cycleVal;
                modbusCommand.valueHold[25] = weekMask;
                modbusCommand.valueCoil[1] = 1;
                String command2 = String.format("%d %d %d %d", 2, 0x10, 24, 2);
                modbusCommand.addCommand(command2);
                String command3 = String.format("%d %d %d", 2, 0x05, 1);
                modbusCommand.addCommand(command3);
                if (mBluetoothService != null) {
                    write(ReadWriteUilt.getbytes(modbusCommand));
                    mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                }
                myDialog.dismiss();
            }
        });

        // Cancel closes the picker without sending anything.
        cancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
            }
        });
        // Content and full-width layout are set after show(), as the window of an AlertDialog is
        // only used once it has been shown here.
        window.setContentView(view);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Writes cycle value 1, 2 or 3 to register 24 with a single-register write, then coil 1.
     */
    private void saveCircle(int cycleVal) {
        modbusCommand.clearCommand();
        modbusCommand.valueHold[24] = cycleVal;
        modbusCommand.valueCoil[1] = 1;
        String command2 = String.format("%d %d %d", 2, 0x06, 24);
        modbusCommand.addCommand(command2);
        String command3 = String.format("%d %d %d", 2, 0x05, 1);
        modbusCommand.addCommand(command3);
        if (mBluetoothService != null) {
            write(ReadWriteUilt.getbytes(modbusCommand));
            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
        }
    }

    /**
     * Orders rows by minutes since midnight, e.g. 08:30 is 510 and 23:05 is 1385; Collections.sort
     * is stable, so equal times keep their order.
     */
    private void listSort() {
        Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lo, Map<String, Object> lt) {
                int time1 = (int) lo.get("hour") * 60 + (int) lo.get("minute");
                int time2 = (int) lt.get("hour") * 60 + (int) lt.get("minute");
                Log.i("rock", "time1-time2:" + time1 + "-" + time2);
                return time1 - time2;
            }
        };
        Collections.sort(mList, comparator);
    }


    @Override
    public void onBackPressed() {
        // Closes the BLE connection and unbinds before marking the screen destroyed, so pending
        // replies and timers stop touching views.
        super.onBackPressed();
        if (mBluetoothService != null) {
            mBluetoothService.closeConnect();
            Log.i(TAG, "mBluetoothService.closeConnect()");
            unbindService();
        }
        isDestory = true;
    }

    /**
     * Closes the progress dialog on a failed connection so it does not wait for a reply.
     */
    @Override
    public void onConnectFail(BleException exception) {
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }

    @Override
    public void onConnectSuccess(BluetoothGatt gatt) {
        showToast(mContext, getString(R.string.connect_success));
    }

    /**
     * The connecting, service discovery and scan callbacks of the interface need no action on this
     * screen.
     */
    @Override
    public void onConnecting() {

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
    }

    @Override
    public void onDisConnected() {
        showToast(mContext, getString(R.string.disconnect));
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }

    @Override
    public void onStartScan() {
    }

    @Override
    public void onScanning(ScanResult result) {

    }

    @Override
    public void onScanComplete() {

    }


    /**
     * Handles each notification in a fixed order: specific echoes first update fields and timers,
     * then saveData stores the reply and decides between success, sending more, or error.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic
            characteristic) {
        // Notifications after back or destroy are ignored.
        if (!isDestory) {
            byte[] datas = characteristic.getValue();
            for (int i = 0; i < datas.length; i++) {
                Log.i(TAG, "HERE:" + datas[i]);
            }
            //手动模式关闭的通知
            if (datas.length > 4 && datas[0] == 0x02 && datas[1] == 0x06 && datas[3] == 20) {
                // An echo of a write to register 20 (byte 1 is function 6, byte 3 the low byte of
                // the address) marks the manual run as ended: coil 2 is cleared locally, both
                // timers stop and the screen is rebuilt from the registers.
                modbusCommand.valueCoil[2] = 0;
                Log.i(TAG, "HERE");
                if (myCouterDownTimer != null) {
                    myCouterDownTimer.cancel();
                }
                if (circleCouterDownTimer != null) {
                    circleCouterDownTimer.cancel();
                }
                initData();
            }

            // A function-5 echo for coil 5 reports the circle state in byte 4: -1 is the signed
            // form of 0xFF (on), 0 is off.
            if (datas.length > 4 && datas[0] == 0x02 && datas[1] == 0x05 && datas[3] == 5) {  //循环模式的开
                Log.i(TAG, "循环模式开：" + datas[4]);
                dialogWaiting.dismiss();
                // On, the remaining count is taken from the high byte of valueHold[23], which
                // still holds the value from before saveData processes this reply.
                if (datas[4] == -1) {  //打开
                    remainTimes = (modbusCommand.valueHold[23] >> 8) & 0xFF;
                    Log.i(TAG, "remainTimes:" + remainTimes);
                    Log.i(TAG, "singleDripTime:" + singleDripTime);
                    Log.i(TAG, "stopTime:" + stopTime);
                    // A configured count of 0 starts no countdown; the start toast is still shown.
                    if (circleTime != 0) {
                        circleCouterDownTimer = new CircleCouterDownTimer(remainTimes * (singleDripTime + stopTime) * 1001, (singleDripTime + stopTime) * 999);
                        circleCouterDownTimer.start();
                    }
                    showToast(mContext, getString(R.string.start_ccircle));
                } else if (datas[4] == 0x00) {  //关闭
                    if (circleCouterDownTimer != null) {
                        Log.i(TAG, "循环模式关");
                        circleCouterDownTimer.cancel();
                        showToast(mContext, getString(R.string.close_ccircle));
                    }
                }
            }

            // Function-6 echoes refresh local fields before saveData runs: address 22 reads
            // valueHold[21] into stopTime, 23 reads valueHold[22] into singleDripTime, 24 reloads
            // both bytes of valueHold[23].
            if (datas.length > 4 && datas[0] == 0x02 && datas[1] == 0x06) {  //02 06 00 18 00 05 C8 6D
                if (datas[3] == 22) {  //停止时间
                    stopTime = modbusCommand.valueHold[21];
                } else if (datas[3] == 23) {  //单次滴定时间
                    singleDripTime = modbusCommand.valueHold[22];
                } else if (datas[3] == 24) {
                    remainTimes = (modbusCommand.valueHold[23] >> 8) & 0xFF;
                    circleTime = modbusCommand.valueHold[23] & 0xFF;
                    if (remainTimesTxt != null) {
                        remainTimesTxt.setText(remainTimes + getString(R.string.unit_time));
                    }
                }
            }
            // saveData receives the raw bytes and the shared command object, and its return value
            // selects one of the branches below.
            type = ReadWriteUilt.saveData(characteristic.getValue(), modbusCommand);
            // Success: the set_success toast is shown, the plan switch timer is told not to
            // revert, and the list, line, total and weekday labels are refreshed.
            if (type == 1) {
                showTimeToast(mContext, getString(R.string.set_success), 800);
                isPressSuccess = true;
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    if (mList.size() > 0) {
                        lineView.setVisibility(View.VISIBLE);
                    } else {
                        lineView.setVisibility(View.GONE);
                    }
                }
                // Total comes from the rows in mList; empty slots are not in the list, so this
                // equals the register sum used in initViewPlan.
                int total = 0;
                for (int i = 0; i < mList.size(); i++) {
                    total += (int) mList.get(i).get("duration");
                }
                dripTotalTime = total;
                if (totalTimeTxt != null) {
                    totalTimeTxt.setText(total + "s");
                    weekDaySelectTxt.setText(weeks);
                }
                if (dialogWaiting.isShowing()) {
                    dialogWaiting.dismiss();
                }
            } else if (type == 2) {
                // Writes again only when getbytes still returns bytes, i.e. when commands remain
                // queued in the shared object.
                Log.i(TAG, "保存一组数据" + modbusCommand.cmdList.size());
                byte[] bytes = ReadWriteUilt.getbytes(modbusCommand);
                if (bytes != null && bytes.length > 0) {
                    write(ReadWriteUilt.getbytes(modbusCommand));
                }
                // A function-16 reply with 0x30 in byte 2 is taken as the time-sync
                // acknowledgement: it shows a confirm dialog and queues three more commands with
                // leading 1.
                if (datas.length > 4 && datas[1] == 0x10 && datas[2] == 0x30) {
                    final RxDialogSure rxDialogSure = new RxDialogSure(mContext);
                    rxDialogSure.setContent(getString(R.string.sync_time_success));
                    rxDialogSure.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            rxDialogSure.dismiss();
                        }
                    });
                    // Register 24 is set to 1 while the first "1 6 12" command is queued and
                    // restored before the second, so it ends with its previous value; coil 2 is
                    // set to 1 for the "1 5 2" command.
                    int savedDripCycle = modbusCommand.valueHold[24];
                    modbusCommand.valueCoil[2] = 1;
                    modbusCommand.valueHold[24] = 1;
                    String command1 = String.format("%d %d %d", 1, 6, 12);
                    modbusCommand.addCommand(command1);
                    modbusCommand.valueHold[24] = savedDripCycle;
                    String command2 = String.format("%d %d %d", 1, 6, 12);
                    modbusCommand.addCommand(command2);
                    String command3 = String.format("%d %d %d", 1, 5, 2);
                    modbusCommand.addCommand(command3);
                    if (mBluetoothService != null) {
                        Log.i(TAG, "tongbu");
                        write(ReadWriteUilt.getbytes(modbusCommand));
                    }
                    rxDialogSure.show();
                }
            } else if (type == 3 || type == 4) {
                // Types 3 and 4 close the progress dialog and show the communication error toast.
                if (dialogWaiting.isShowing()) {
                    dialogWaiting.dismiss();
                }
                showToast(mContext, getString(R.string.communication_error));
            }
        }
    }

    /**
     * 接收传递过来的时间与滴液量以及position
     * 请求码103为添加计划，104为修改或删除计划
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the result of AddPlanActivity: either a new plan, or an edit or deletion of the
        // row at the returned list index.
        super.onActivityResult(requestCode, resultCode, data);
        // The queue is cleared even when the result is not RESULT_OK, in which case nothing is
        // sent.
        modbusCommand.clearCommand();
        if (resultCode == RESULT_OK) {
            String timetxt = data.getStringExtra("time");
            Log.i(TAG, "timetxt:" + timetxt);
            int volume = data.getIntExtra("volume", 0);
            int pos = data.getIntExtra("position", 0);
            Log.i(TAG, "POSITIOM:" + pos);
            Log.i(TAG, "volume:" + volume);
            int hour = 0;
            int minute = 0;
            // Time text without ":" leaves hour and minute at 0; the duplicate check compares the
            // exact text with stored "HH:mm" values.
            if (requestCode == Constants.ADD_PLAN) {  //添加
                if (timetxt.contains(":")) {
                    hour = Integer.parseInt(timetxt.split(":")[0]);
                    minute = Integer.parseInt(timetxt.split(":")[1]);
                }
                for (int i = 0; i < mList.size(); i++) {
                    if (timetxt.equals(mList.get(i).get("time"))) {
                        showToast(mContext, getString(R.string.the_time_is_repeated));
                        return;
                    }
                }
                Map<String, Object> mapAdd = new HashMap<>();
                mapAdd.put("duration", volume);
                mapAdd.put("hour", hour);
                mapAdd.put("minute", minute);
                // Picks the lowest register slot 0 to 11 not used by any row's position; e.g. used
                // slots {0, 1, 3} give 2. If all twelve are used, index falls back to
                // mList.size().
                int index = -1;
                for (int j = 0; j < 12; j++) {
                    boolean isHave = true;
                    for (int k = 0; k < mList.size(); k++) {
                        if ((int) mList.get(k).get("position") == j) {
                            isHave = false;
                        }
                    }
                    if (isHave) {
                        index = j;
                        Log.i(TAG, "12312:" + index);
                        break;
                    }
                }
                if (index == -1) {
                    index = mList.size();
                }
                mapAdd.put("position", index);
                mapAdd.put("time", String.format("%02d:%02d", hour, minute));
                mList.add(mapAdd);
                listSort();
                // Time and duration go to slot index with two single-register writes, then coil 1;
                // e.g. 08:30 gives 8 << 8 | 30 = 2078.
                modbusCommand.valueHold[38 + index] = hour << 8 | minute;
                modbusCommand.valueHold[26 + index] = volume;
                modbusCommand.valueCoil[1] = 1;
                String command2 = String.format("%d %d %d", 2, 0x06, 38 + index);
                modbusCommand.addCommand(command2);
                String command3 = String.format("%d %d %d", 2, 0x06, 26 + index);
                modbusCommand.addCommand(command3);
                String command4 = String.format("%d %d %d", 2, 0x05, 1);
                modbusCommand.addCommand(command4);
                if (mBluetoothService != null) {
                    mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                    write(ReadWriteUilt.getbytes(modbusCommand));
                }
            } else if (requestCode == Constants.SET_PLAN) {  //修改
                // Edit and delete share this request code; the is_delete extra chooses, with false
                // as the default.
                boolean isDelete = data.getBooleanExtra("is_delete", false);
                Log.i(TAG, "isDelete:" + isDelete);
                if (!isDelete) {  //保存：无论时间重复不重复，只要在保存的时候判断一下是不是原位置上的时间没有改变就可以
                    // Duplicate times are refused unless they come from the row being edited, so
                    // saving without changing the time is allowed.
                    for (int i = 0; i < mList.size(); i++) {
                        if (timetxt.equals(mList.get(i).get("time")) && i != pos) {
                            showToast(mContext, getString(R.string.the_time_is_repeated));
                            return;
                        }
                    }
                    // pos is the sorted list index from the item click; a missing extra gives 0.
                    if (pos > -1) {
                        if (timetxt.contains(":")) {
                            hour = Integer.parseInt(timetxt.split(":")[0]);
                            minute = Integer.parseInt(timetxt.split(":")[1]);
                        }
                        mList.get(pos).put("hour", hour);
                        mList.get(pos).put("minute", minute);
                        mList.get(pos).put("time", String.format("%02d:%02d", hour, minute));
                        mList.get(pos).put("duration", volume);
                        //排序前取出该计划对应的寄存器位置
                        int position = (int) mList.get(pos).get("position");
                        listSort();
                        // The register slot taken before sorting is used, so the edit overwrites
                        // the same slot even if the row moves in the list.
                        modbusCommand.valueHold[position + 38] = hour << 8 | minute;
                        modbusCommand.valueHold[position + 26] = volume;
                        modbusCommand.valueCoil[1] = 1;
                        String command2 = String.format("%d %d %d", 2, 0x06, position + 38);
                        modbusCommand.addCommand(command2);
                        String command3 = String.format("%d %d %d", 2, 0x06, position + 26);
                        modbusCommand.addCommand(command3);
                        String command4 = String.format("%d %d %d", 2, 0x05, 1);
                        modbusCommand.addCommand(command4);
                        if (mBluetoothService != null) {
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                            write(ReadWriteUilt.getbytes(modbusCommand));
                        }
                        dialogWaiting.show();
                        dialogWaiting.dissmissDialog(10000);
                    }
                } else {  //删除项
                    // Deleting removes the row and zeroes both registers of its slot, which makes
                    // the slot the first free choice for the next add if it is the lowest.
                    if (pos > -1) {
                        int position = (int) mList.get(pos).get("position");
                        mList.remove(pos);
                        listSort();
                        modbusCommand.valueHold[38 + position] = 0;
                        modbusCommand.valueHold[26 + position] = 0;
                        modbusCommand.valueCoil[1] = 1;
                        String command2 = String.format("%d %d %d", 2, 0x06, 38 + position);
                        modbusCommand.addCommand(command2);
                        String command3 = String.format("%d %d %d", 2, 0x06, 26 + position);
                        modbusCommand.addCommand(command3);
                        String command4 = String.format("%d %d %d", 2, 0x05, 1);
                        modbusCommand.addCommand(command4);
                        dialogWaiting.show();
                        dialogWaiting.dissmissDialog(10000);
                        if (mBluetoothService != null) {
                            mBluetoothService.setScanCallback(DeviceDetailActivity.this);
                            write(ReadWriteUilt.getbytes(modbusCommand));
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the two labels of a plan row so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView timeTxt;
        TextView volumeTxt;
    }

    /**
     * Adapter over mList showing start time and duration in seconds for each plan row.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row index serves as the id, so ids follow sorted order and change when the list
            // is resorted.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.customer_listview_item_layout, null);
                holder.timeTxt = view.findViewById(R.id.start_time_txt);
                holder.volumeTxt = view.findViewById(R.id.drip_volume_txt);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.timeTxt.setText(mList.get(i).get("time") + "");
            holder.volumeTxt.setText(mList.get(i).get("duration") + "s");
            return view;
        }
    }

    /**
     * Repeats the disconnect and unbind from onBackPressed when the service is still set and marks
     * the screen destroyed for pending callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothService != null) {
            mBluetoothService.closeConnect();
            unbindService();
        }
        isDestory = true;
    }

    /**
     * Plan switch confirmation timer: onTick does nothing and onFinish undoes the toggle if no
     * success reply came.
     */
    class MyCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // Undoing flips the toggle with isCanOpen cleared, so the listener sends no command
            // for this programmatic change; isCanSwitch is set true as well.
            if (!isPressSuccess && !isDestory) {
                isCanSwitch = true;
                // Cleared while reverting, so the listener sends nothing for this change.
                isCanOpen = false;
                if (planToggleBtn.isChecked()) {
                    planToggleBtn.setChecked(false);
                } else {
                    planToggleBtn.setChecked(true);
                }
                isCanOpen = true;
            }
        }
    }

    /**
     * Shows the seconds left in a manual run and restores the start label when the run time ends.
     */
    class MyCouterDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCouterDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            if (!isDestory) {
                Log.i(TAG, "MyCouterDownTimer-HERE");
                // Remaining milliseconds are floored to whole seconds, e.g. 9950 shows "9s".
                dripTimeTxt.setText((l / 1000) + "s");
            }
        }

        @Override
        public void onFinish() {
            if (!isDestory) {
                dripTimeTxt.setText(manualDripTime + "s");
                manualBtn.setText(getString(R.string.start_));
            }
        }
    }

    /**
     * Counts circle cycles down on remainTimesTxt at about one tick per cycle.
     */
    class CircleCouterDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CircleCouterDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            Log.i(TAG, "millisUntilFinished:" + l);
            // Shows the current count and then decrements it, so the value on screen is the count
            // before each tick.
            if (!isDestory) {
                remainTimesTxt.setText(remainTimes + getString(R.string.unit_time));
                remainTimes--;
            }
        }

        @Override
        public void onFinish() {
            // At the end the count shows 0 and the toggle is turned off with isCanSwitch cleared,
            // so the listener sends no command.
            if (!isDestory) {
                remainTimes = 0;
                remainTimesTxt.setText(remainTimes + getString(R.string.unit_time));
                isCanSwitch = false;
                circleToggleBtn.setChecked(false);
                isCanSwitch = true;
            }
        }
    }


    /**
     * Holds the label and checkbox of a picker row for reuse.
     */
    class PopViewHolder {
        TextView textView;
        CheckBox checkBox;
    }

    /**
     * Adapter for the bottom picker; type decides whether rows show a checkbox (2) or not (1 and
     * 3).
     */
    class PopAdapter extends BaseAdapter {
        String[] titles;
        int type;

        public PopAdapter(String[] titles, int type) {
            this.titles = titles;
            this.type = type;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int i) {
            return titles[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PopViewHolder viewHolder;
            if (view == null) {
                viewHolder = new PopViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.popup_window_custlistview_layout, null);
                viewHolder.textView = view.findViewById(R.id.item_txt);
                viewHolder.checkBox = view.findViewById(R.id.checkbox);
                view.setTag(viewHolder);
            } else {
                viewHolder = (PopViewHolder) view.getTag();
            }
            if (type == 2) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            } else if (type == 1 || type == 3) {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            viewHolder.textView.setText(titles[i]);
            // The row index is stored as the checkbox tag so the listener can update the matching
            // ischecks entry, even when the row view is reused.
            viewHolder.checkBox.setTag(i);
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int tagNum = (int) compoundButton.getTag();
                    if (isChecked) {
                        ischecks[tagNum] = true;
                    } else {
                        ischecks[tagNum] = false;
                    }
                }
            });
            return view;
        }
    }
}
