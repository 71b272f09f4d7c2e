/*
 * Lists the saved devices from the local SQLite table as expandable groups. When one is picked, it
 * connects to that device over Bluetooth LE and reads its data before opening the detail screen.
 * getDeviceList fills deviceinfoList and regroups it into groupList, which ExpandAdapter renders;
 * clicks come back through ClickResult. toNext stores searchMac and snKey, then binds
 * BluetoothService or reuses it. onServicesDiscovered queues read commands in modbusCommand, and
 * each onCharacteristicChanged passes the reply to ReadWriteUilt.saveData, whose result picks the
 * next step. Pull-to-refresh and OK results from other screens reload the list.
 */
package com.sysato.singledosingpump.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.clj.fastble.data.ScanResult;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.application.MyApplication;
import com.sysato.singledosingpump.model.DeviceInfoModel;
import com.sysato.singledosingpump.service.BluetoothService;
import com.sysato.singledosingpump.sockets.ModbusCommand;
import com.sysato.singledosingpump.utils.Constants;
import com.sysato.singledosingpump.utils.ExpandAdapter;
import com.sysato.singledosingpump.utils.ReadWriteUilt;
import com.sysato.singledosingpump.utils.SQLiteHelper;
import com.sysato.singledosingpump.utils.SharePreferenceUtil;
import com.sysato.singledosingpump.view.ChoosePickerDialog;
import com.sysato.singledosingpump.view.DialogWaiting;
import com.sysato.singledosingpump.view.PrivacyPolicyDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as both the service's BLE callback and the adapter's click receiver, so list clicks and
 * connection events share groupList, searchMac, snKey and modbusCommand.
 */
public class MainActivity extends BaseActivity implements BluetoothService.Callback, ExpandAdapter.ClickResult {
    @Bind(R.id.add_device_hint)
    TextView addDeviceHintTxt;
    @Bind(R.id.refreshLayout)
    SmartRefreshLayout refreshLayout;
    @Bind(R.id.expand_listview)
    ExpandableListView eListView;
    ExpandAdapter groupAdapter;

    Context mContext;
    Handler mHandler;
    DialogWaiting dialogWaiting;
    boolean isBind;
    @Bind(R.id.version_txt)
    TextView versionTxt;
    @Bind(R.id.plan_set)
    TextView addTxt;
    @Bind(R.id.add_device)
    ImageView addDviceImg;
    @Bind(R.id.iv_help)
    ImageView iv_help;

    /**
     * Holds the flat rows in cursor order. getDeviceList only replaces this list when the table
     * has at least one row, which is why callers clear it first.
     */
    List<DeviceInfoModel> deviceinfoList = new ArrayList<>();
    List<DeviceInfoModel> mList = new ArrayList<>();
    List<BluetoothDevice> deviceList = new ArrayList<>();
    BluetoothService mBluetoothService;
    SharePreferenceUtil spUtil = null;
    // 界面读取数据
    ModbusCommand modbusCommand;
    /**
     * Last code returned by ReadWriteUilt.saveData. Only 1, 2 and 3 lead to an action in
     * onCharacteristicChanged.
     */
    int type;
    /**
     * Holds one inner list per distinct group text. The inner list whose group is empty is moved
     * to index 0, and adapter positions index directly into this list.
     */
    ArrayList<ArrayList<DeviceInfoModel>> groupList = new ArrayList<>();
    /**
     * Lets a finished read open DeviceDetailActivity only once per toNext, which sets this back to
     * true.
     */
    boolean isFirst = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding must follow setContentView so the ids exist in the inflated layout.
        ButterKnife.bind(this);

        mContext = MainActivity.this;

        initMainToolBar(getString(R.string.smart_device));
        // scan_flag starts true and is then switched by the connection callbacks: false on success
        // or service discovery, true on failure or disconnect.
        scan_flag = true;
        sqLiteHelper = new SQLiteHelper(mContext);
        // The database stays open for the activity's lifetime; getDeviceList queries it and
        // deleteClick deletes from it.
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        //正在搜索dialog
        dialogWaiting = new DialogWaiting(this, R.style.dialog_wating_style);
        spUtil = new SharePreferenceUtil(MainActivity.this, "sp_name");
        //第一次开启隐私政策

        //获取系统语言
       String language = getResources().getConfiguration().locale.getLanguage();
        // The privacy dialog appears only while the stored privacy flag is true (its default when
        // unset) and the system language contains zh.
        if (spUtil.getBoolean("privacy", true)&&language.contains("zh")) {
            PrivacyPolicyDialog dialog=new PrivacyPolicyDialog(this);
            dialog.show();
            dialog.setOnLater(new PrivacyPolicyDialog.OnLaterListener() {
                @Override
                public void onBack() {
                    // Declining finishes the activity and then kills the whole process.
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }
        // initData must run before initView, because it creates mHandler and the service
        // connection and does a first load of groupList.
        initData();
        initView();

        // Logs the signing certificate fingerprint built by sHA1.
        Log.i("rock", "sha1:" + sHA1(MainActivity.this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "bleManager.isSupportBle():" + MyApplication.bleManager.isSupportBle());
        // The check reads the package manager's feature flag. It only shows a toast, and the rest
        // of onResume still runs.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.i(TAG, "bleManager.isSupportBle():不支持！");
            showToast(mContext, getString(R.string.not_support_ble));
        }
        // The waiting dialog is shown briefly on every resume, with 1000 passed to dissmissDialog
        // as the delay.
        dialogWaiting.show();
        dialogWaiting.dissmissDialog(1000);
        // Any connection the service still holds is closed whenever this screen returns, so a
        // device left connected elsewhere is dropped. toNext scans again on demand.
        if (mBluetoothService!=null){
            mBluetoothService.closeConnect();
        }



    }

    @Override
    public Toolbar initMainToolBar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleTxt = toolbar.findViewById(R.id.maintoolbar_title);
        titleTxt.setText(title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);// 设置默认返回按钮可用
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Home-as-up is enabled, but the navigation icon is cleared, so no back arrow is drawn.
        // The title comes from the custom maintoolbar_title view rather than the action bar.
        toolbar.setNavigationIcon(null);
        return toolbar;
    }
    private void initData() {
        mHandler = new Handler();


        getDeviceList();
        // The add-device hint shows only when no group exists.
        if (groupList.size() > 0) {
            addDeviceHintTxt.setVisibility(View.GONE);
        } else {
            addDeviceHintTxt.setVisibility(View.VISIBLE);
        }
        // The connection object is only created here; toNext hands it to setServiceConnection
        // before binding.
        mServiceConnection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName name) {
                Log.i("ROCK", "serivce-Disconnected:" + name);
                // With the reference cleared, the next toNext binds again instead of reusing the
                // lost service.
                mBluetoothService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("ROCK", "serivce-connect:" + name+ "searchMac:"+searchMac);
                mBluetoothService = ((BluetoothService.BluetoothBinder) service).getService();
                // toNext set searchMac before binding, so this first connection scans for the
                // device the user tapped.
                mBluetoothService.setScanCallback(MainActivity.this);
                setService(mBluetoothService);
                // If the shared BLE manager already holds a connection, no scan is started here.
                if (!MyApplication.bleManager.isConnected()) {
                    mBluetoothService.scanAndConnect5(searchMac);
                    Log.i(TAG, "scanAndConnect5(MAC):"+searchMac);
                }
            }
        };
    }


    SQLiteDatabase sqLiteDatabase;
    SQLiteHelper sqLiteHelper;
    Cursor cursor;

    /**
     * Rebuilds deviceinfoList and groupList from every row of the table. A device's displayed name
     * is the preference value stored under its serial followed by name, if that value is
     * non-empty; otherwise it is the table's name column.
     */
    private void getDeviceList() {
        cursor = sqLiteDatabase.query(SQLiteHelper.table_name, null, null, null, null, null, null);
        // With an empty table moveToFirst fails and deviceinfoList is left untouched.
        if (cursor.moveToFirst()) {
            deviceinfoList.clear();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                DeviceInfoModel deviceInfoModel = new DeviceInfoModel();
                deviceInfoModel.setMac(cursor.getString(cursor.getColumnIndex("mac")));
                deviceInfoModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                deviceInfoModel.setSn(cursor.getString(cursor.getColumnIndex("snKey")));
                if (TextUtils.isEmpty(spUtil.getString(deviceInfoModel.getSn() + "name", ""))) {
                    deviceInfoModel.setName(cursor.getString(cursor.getColumnIndex("name")));
                } else {
                    deviceInfoModel.setName(spUtil.getString(deviceInfoModel.getSn() + "name", ""));
                }
                // getColumnIndexOrThrow throws when there is no groups column; the exception is
                // swallowed and the model's group is not set.
                try {
                    deviceInfoModel.setGroup("" + cursor.getString(cursor.getColumnIndexOrThrow("groups")));
                } catch (Exception e) {

                }

                deviceinfoList.add(deviceInfoModel);
                Log.i(TAG, "MAC:" + cursor.getString(cursor.getColumnIndex("mac")));
                Log.i(TAG, "deviceInfoModel");

            }
        }
        cursor.close();

        //重组数组
        groupList.clear();
        // Each device joins the first group whose first member has the same group text, with empty
        // texts treated as equal; otherwise it starts a new group. For group texts A, empty, A, B,
        // empty in that order, the result is [A,A], [empty,empty], [B], in first-seen order.
        for (int i = 0; i < deviceinfoList.size(); i++) {
            boolean isHas = false;
            for (int j = 0; j < groupList.size(); j++) {
                String groupTxt = "";
                if (groupList.get(j).size() > 0) {
                    groupTxt = groupList.get(j).get(0).getGroup();
                }
                if (TextUtils.isEmpty(groupTxt) && TextUtils.isEmpty(deviceinfoList.get(i).getGroup())) {
                    isHas = true;
                    groupList.get(j).add(deviceinfoList.get(i));
                    break;
                } else if (groupTxt.equals(deviceinfoList.get(i).getGroup())) {
                    isHas = true;
                    groupList.get(j).add(deviceinfoList.get(i));
                    break;
                }

            }
            if (!isHas) {
                ArrayList<DeviceInfoModel> tempList = new ArrayList<>();
                tempList.add(deviceinfoList.get(i));
                groupList.add(tempList);
            }

        }

        // Since all empty texts merge into one group, moving the first one found is enough. In the
        // example above the order becomes empty, A, B.
        for (int i = 0; i < groupList.size(); i++) {
            if (groupList.get(i).size() > 0 && TextUtils.isEmpty(groupList.get(i).get(0).getGroup())) {
                ArrayList<DeviceInfoModel> tempList = groupList.get(i);
                groupList.remove(i);
                groupList.add(0, tempList);
                break;
            }
        }

    }

    /**
     * Wires the help icon, the list, pull-to-refresh and the add button, then reloads. It runs
     * again after each OK activity result, which replaces groupAdapter with a new adapter over the
     * same groupList.
     */
    private void initView() {
        iv_help.setVisibility(View.VISIBLE);
        iv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, TutorialListActivity.class));
            }
        });
        addTxt.setVisibility(View.GONE);
        addDviceImg.setVisibility(View.VISIBLE);
        groupAdapter = new ExpandAdapter(MainActivity.this, groupList, this);
        eListView.setAdapter(groupAdapter);

        // Returning true consumes group header clicks, so groups cannot be collapsed; the loop
        // below expands every current group.
        eListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        groupAdapter.notifyDataSetChanged();
        for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
            eListView.expandGroup(i);
        }
        refreshLayout.setOnMultiPurposeListener(new OnMultiPurposeListener() {
            @Override
            public void onHeaderPulling(RefreshHeader header, float percent, int offset, int headerHeight, int extendHeight) {

            }

            @Override
            public void onHeaderReleasing(RefreshHeader header, float percent, int offset, int headerHeight, int extendHeight) {

            }

            @Override
            public void onHeaderReleased(RefreshHeader header, int headerHeight, int extendHeight) {
                // A released pull reloads from the table at once. The refresh indicator is stopped
                // 1500 ms later, and only if it is still refreshing.
                deviceinfoList.clear();
                groupList.clear();
                getDeviceList();
                if (groupList.size() > 0) {
                    addDeviceHintTxt.setVisibility(View.GONE);
                    groupAdapter.notifyDataSetChanged();
                } else {
                    addDeviceHintTxt.setVisibility(View.VISIBLE);
                    groupAdapter.notifyDataSetChanged();
                }
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout != null && refreshLayout.isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                    }
                }, 1500);

            }

            @Override
            public void onHeaderStartAnimator(RefreshHeader header, int headerHeight, int extendHeight) {

            }

            @Override
            public void onHeaderFinish(RefreshHeader header, boolean success) {

            }

            @Override
            public void onFooterPulling(RefreshFooter footer, float percent, int offset, int footerHeight, int extendHeight) {

            }

            @Override
            public void onFooterReleasing(RefreshFooter footer, float percent, int offset, int footerHeight, int extendHeight) {

            }

            @Override
            public void onFooterReleased(RefreshFooter footer, int footerHeight, int extendHeight) {

            }

            @Override
            public void onFooterStartAnimator(RefreshFooter footer, int footerHeight, int extendHeight) {

            }

            @Override
            public void onFooterFinish(RefreshFooter footer, boolean success) {

            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {

            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

            }

            @Override
            public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {

            }
        });
        addDviceImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AddDeviceActivity.class);
                // Opening the add screen for a result brings control back to onActivityResult,
                // which reloads the list on OK.
                startActivityForResult(intent, Constants.TO_ADD_ACTIVITY);
            }
        });
        deviceinfoList.clear();

        getDeviceList();
        if (groupList.size() > 0) {
            addDeviceHintTxt.setVisibility(View.GONE);
        } else {
            addDeviceHintTxt.setVisibility(View.VISIBLE);
        }
        groupAdapter.notifyDataSetChanged();
    }


    /**
     * List adapter over the flat deviceinfoList, with one row per device showing name and serial.
     * A non-empty preference name stored under the serial followed by name replaces the table
     * name.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceinfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceinfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view and ViewHolder are created only when convertView is
            // null; otherwise the holder kept in the tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_item_layout, null);
                holder.imageView = convertView.findViewById(R.id.device_img);
                holder.imgSet = convertView.findViewById(R.id.img_set);
                holder.nameTxt = convertView.findViewById(R.id.device_name_txt);
                holder.snTxt = convertView.findViewById(R.id.device_sn_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameTxt.setText(deviceinfoList.get(position).getName());
            holder.snTxt.setText(deviceinfoList.get(position).getSn());
            // Stores the row position on the settings view's tag.
            holder.imgSet.setTag(position);
            Log.i("rock", "键值：" + deviceinfoList.get(position).getSn() + "name---" + spUtil.getString(deviceinfoList.get(position).getSn() + "name", ""));
            if (!spUtil.getString(deviceinfoList.get(position).getSn() + "name", "").equals("")) {
                holder.nameTxt.setText(spUtil.getString(deviceinfoList.get(position).getSn() + "name", ""));
            }
            holder.imgSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView imageView;
        LinearLayout imgSet;
        TextView nameTxt;
        TextView snTxt;

    }


    @Override
    public void onConnectFail(BleException exception) {
        Log.i(TAG, "ERROR:" + exception.getCode() + "-" + exception.getDescription());
        // Failure code 103 gets the cannot-find-device message; every other code gets the generic
        // connect-failed message.
        if (exception.getCode() == 103) {
            showToast(mContext, getString(R.string.can_not_find_device));
        } else {
            showToast(mContext, getString(R.string.connect_failed));
        }
        if (dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
        scan_flag=true;
    }

    boolean scan_flag;

    @Override
    public void onConnectSuccess(BluetoothGatt gatt) {
        scan_flag = false;
    }

    @Override
    public void onDisConnected() {
        // After a disconnect, the shared manager's GATT is closed and the waiting dialog is
        // hidden.
        scan_flag = true;
        showToast(mContext, getString(R.string.disconnect));
        MyApplication.bleManager.closeBluetoothGatt();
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


    @Override
    public void onConnecting() {

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        // Starts the read once the connected device's services are known. The queue gets nine
        // commands: one with second field 1, start 0 and count 6; seven with second field 3,
        // starts 0, 7, ..., 42 and count 7; and a last one starting at 49 with count 1. Together
        // the second-field-3 reads cover positions 0 to 49.
        showToast(mContext, getString(R.string.connect_success_on_load_data));
        // toNext assigns modbusCommand before the first bind, so it exists when this callback
        // arrives. Clearing drops any commands left from an earlier read.
        modbusCommand.clearCommand();
        scan_flag = false;
        //字节   起始位置  读取个数

        String cmd0 = String.format("%d %d %d %d", 2, 1, 0, 6);
        modbusCommand.addCommand(cmd0);
        int i = 0;
        for (i = 0; i < 7; i++) {
            String cmd1 = String.format("%d %d %d %d", 2, 3, i * 7, 7);
            modbusCommand.addCommand(cmd1);
        }
        //剩余个数
        i = i * 7;

        // After the loop i is 7, so i * 7 gives 49, the first position not yet covered.
        String cmd1 = String.format("%d %d %d %d", 2, 3, i, 1);
        modbusCommand.addCommand(cmd1);
        // getbytes encodes the queued commands and they are written in one call; replies arrive
        // through onCharacteristicChanged.
        write(ReadWriteUilt.getbytes(modbusCommand));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "开始保存数据" + String.valueOf(HexUtil.encodeHex(characteristic.getValue())));
        // saveData consumes the reply against the pending commands in modbusCommand and returns
        // the code that picks the branch below.
        type = ReadWriteUilt.saveData(characteristic.getValue(), modbusCommand);

        // For code 1, the serial and MAC of the device being read are saved as the current device.
        // The detail screen opens only on the first such reply after toNext.
        if (type == 1) {
            spUtil.putString("sn", snKey);
            spUtil.putString("mac", searchMac);
            if (isFirst) {
                showToast(mContext, getString(R.string.load_success));
                startActivity(new Intent(mContext, DeviceDetailActivity.class));
                isFirst = false;
            }
        } else if (type == 2) {
            Log.i(TAG,"保存一组数据"+modbusCommand.cmdList.size());
            byte[] datas = ReadWriteUilt.getbytes(modbusCommand);
            if (datas != null && datas.length > 0) {
                write(ReadWriteUilt.getbytes(modbusCommand));
            }
        } else if (type == 3) {
            if (dialogWaiting.isShowing()) {
                dialogWaiting.dismiss();
            }
            //提示通讯出错
            showToast(mContext,getString(R.string.communication_error));

            Log.i(TAG,"HERE");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the BLE connection through the service before the activity goes away, then drops
        // the reference.
        if (mBluetoothService != null) {
            mBluetoothService.closeConnect();
            mBluetoothService = null;
        }
        if (dialogWaiting != null && dialogWaiting.isShowing()) {
            dialogWaiting.dismiss();
        }
    }

    @Override
    public void expandClick(int parentPos, int childPos) {
        if (MyApplication.bleManager.isBlueEnable()) {
            if (groupList.size() <= parentPos) {
                return;
            }
            if (groupList.get(parentPos).size() <= childPos) {
                return;
            }
            Intent intent = new Intent(mContext, DeviceSetActivity.class);
            intent.putExtra("device_info_model", groupList.get(parentPos).get(childPos));
            intent.putExtra("mac", groupList.get(parentPos).get(childPos).getMac());
            intent.putExtra("name", groupList.get(parentPos).get(childPos).getName());
            intent.putExtra("snKey", groupList.get(parentPos).get(childPos).getSn());
            intent.putExtra("groups", groupList.get(parentPos).get(childPos).getGroup());
            // The service is unbound before the settings screen starts. That screen is opened for
            // a result, so the list reloads when it returns OK.
            unbindService();
            startActivityForResult(intent, Constants.TO_SET_ACTIVITY);
        } else {
            MyApplication.bleManager.enableBluetooth();
        }
    }

    @Override
    public void deleteClick(final int parentPos, final int childPos) {
        if (groupList.size() <= parentPos) {
            return;
        }
        if (groupList.get(parentPos).size() <= childPos) {
            return;
        }
        final ChoosePickerDialog choose = new ChoosePickerDialog(this, false, new String[]{getString(R.string.remove_group), getString(R.string.remove_device)});
        choose.setFullScreenWidth();
        choose.setClick(new ChoosePickerDialog.OnClickListener() {
            @Override
            public void sure(int p) {
                if (p == 0) {
                    Intent intent = new Intent(MainActivity.this, RemoveGroupActivity.class);
                    intent.putExtra("mac", groupList.get(parentPos).get(childPos).getMac());
                    intent.putExtra("groups", groupList.get(parentPos).get(childPos).getGroup());
                    startActivityForResult(intent, Constants.TO_GROUP_ACT);
                } else if (p == 1) {
                    // The delete matches by MAC, so every table row with that MAC goes, and then
                    // the in-memory entry. An emptied group is dropped so no empty header remains.
                    sqLiteDatabase.delete(SQLiteHelper.table_name, "mac=?", new String[]{groupList.get(parentPos).get(childPos).getMac()});
                    groupList.get(parentPos).remove(childPos);
                    if (groupList.get(parentPos).size() == 0) {
                        groupList.remove(parentPos);
                    }
                    if (groupList.size() == 0) {
                        addDeviceHintTxt.setVisibility(View.VISIBLE);
                    }
                    groupAdapter.notifyDataSetChanged();
                    showToast(mContext, getString(R.string.delete_success));
                }
                choose.dismiss();
            }

            @Override
            public void cancel() {
                choose.dismiss();
            }
        });
        choose.show();
    }

    // 搜索得mac地址
    String searchMac;
    /**
     * Together with searchMac, holds the device picked by toNext. onCharacteristicChanged stores
     * both in preferences once the data is loaded.
     */
    String snKey;

    @Override
    public void toNext(int parentPos, int childPos) {
        if (MyApplication.bleManager.isBlueEnable()) {
            if (groupList.size() <= parentPos) {
                return;
            }
            if (groupList.get(parentPos).size() <= childPos) {
                return;
            }
            // 弹窗提示
            searchMac = groupList.get(parentPos).get(childPos).getMac();
            snKey = groupList.get(parentPos).get(childPos).getSn();
            Log.i("ROCK", "搜索MAC连接对应设备 " + searchMac+","+snKey);
            isFirst = true;
            // The waiting dialog is shown with 12000 passed as the delay, matching the existing
            // twelve-second note.
            dialogWaiting.show();
            // 12秒消失
            dialogWaiting.dissmissDialog(12000);
            // On first use, modbusCommand takes the shared instance and the service is bound;
            // scanning then starts in onServiceConnected.
            if (mBluetoothService == null) {
                Log.i("ROCK", "mBluetoothService == null");
                modbusCommand = ModbusCommand.getInstance();
                setServiceConnection(mServiceConnection);
                bindService();
            } else {
                // If the service is already bound, it is re-registered. It then either scans for
                // searchMac or, when a connection is already up, sends the same nine reads that
                // onServicesDiscovered would.
                setService(mBluetoothService);
                if (!MyApplication.bleManager.isConnected()) {
                    mBluetoothService.setScanCallback(this);
                    mBluetoothService.scanAndConnect5(searchMac);
                } else {
                    modbusCommand.clearCommand();
                    String cmd0 = String.format("%d %d %d %d", 2, 1, 0, 6);
                    modbusCommand.addCommand(cmd0);
                    int i = 0;
                    for (i = 0; i < 7; i++) {
                        String cmd1 = String.format("%d %d %d %d", 2, 3, i * 7, 7);
                        modbusCommand.addCommand(cmd1);
                    }
                    i = i * 7;
                    String cmd1 = String.format("%d %d %d %d", 2, 3, i, 1);
                    modbusCommand.addCommand(cmd1);
                    write(ReadWriteUilt.getbytes(modbusCommand));
                }
            }


        } else {
            MyApplication.bleManager.enableBluetooth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // devicemac is reset for any OK result, including request codes not handled below.
            devicemac = "";
            // All three request codes cause the same full reload: initData rebuilds the service
            // connection and groupList, and initView creates a new adapter and listeners.
            if (requestCode == Constants.TO_ADD_ACTIVITY) {
                deviceinfoList.clear();
                initData();
                initView();
            } else if (requestCode == Constants.TO_SET_ACTIVITY) {
                deviceinfoList.clear();
                initData();
                initView();
            } else if (requestCode == Constants.TO_GROUP_ACT) {
                deviceinfoList.clear();
                initData();
                initView();
            }
        }
    }

    //生成签名信息
    public String sHA1(Context context) {
        // Formats the SHA-1 of the first signing certificate as colon-separated upper-case hex
        // pairs. For bytes 0x0A and 0xF3 the loop builds 0A:F3:, and the substring drops the
        // trailing colon. Returns null when the package or algorithm lookup fails.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                String appendString = Integer.toHexString(0xFF & publicKey[i]).toUpperCase(Locale.US);
                // A byte below 0x10 gives one hex digit, so a 0 is prepended to keep two digits
                // per byte.
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            return result.substring(0, result.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True during the two-second window after a first back press.
     */
    boolean exitFlag = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always goes to exit and super is skipped, so back never simply closes this
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // A first press arms exitFlag and posts message 0 to clear it 2000 ms later. A second
        // press inside that window finishes every activity ActivityCollector holds and ends the
        // process.
        if (!exitFlag) {
            exitFlag = true;
            Toast.makeText(getApplicationContext(), R.string.toa_exit_program_request, Toast.LENGTH_SHORT).show();
            opHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            ActivityCollector.finshAll();
            System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
        }
    }

    /**
     * Created while the activity is constructed, so it handles messages on the main thread. Only
     * message 0 is used, to disarm the exit window.
     */
    private Handler opHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                exitFlag = false;
            }
        }
    };
}
