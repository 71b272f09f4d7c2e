/*
 * Base class for the app's screens that shares Bluetooth plumbing and UI helpers. onCreate
 * registers the activity with ActivityCollector and registers a receiver for system Bluetooth
 * on/off changes, and onDestroy undoes both. Subclasses hand in a ServiceConnection and the
 * BluetoothService instance, then call bindService and unbindService. write requests indication on
 * the ffe0/ffe1 characteristic and sends the buffer 200 ms later. When Bluetooth turns back on,
 * the receiver reports the state through StateCallBack and reconnects to devicemac if the manager
 * is not connected. Static toast helpers show a custom layout placed a sixth of the screen height
 * above the bottom.
 */
package com.sysato.singledosingpump.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.sysato.singledosingpump.R;
import com.sysato.singledosingpump.application.MyApplication;
import com.sysato.singledosingpump.service.BluetoothService;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {
    /**
     * Stays null until setService is called; while it is null, write and the automatic reconnect
     * do nothing.
     */
    BluetoothService mBluetoothService;
    /**
     * Set from the result of the last bindService call and cleared by unbindService, so an unbind
     * is only attempted after a bind that succeeded.
     */
    boolean isBind;
    ServiceConnection mServiceConnection;
    public static String TAG = "ROCK";
    /**
     * Holds the most recently created activity until it is destroyed; setStatusBar uses it instead
     * of this.
     */
    public static Activity mActivity;
    /**
     * Shared by every toast call and overwritten each time, so it only refers to the most recent
     * toast's text.
     */
    private static TextView mTextView;
    MyBroadcastReceive mReceiver1;
    /**
     * Changed only by the receiver on STATE_ON and STATE_OFF; the turning states leave it as it
     * is.
     */
    boolean bluetoothState;
    /**
     * Optional listener set by subclasses; it gets true on STATE_ON and false on STATE_OFF.
     */
    StateCallBack stateCallBack;
    /**
     * While this is empty, turning Bluetooth on does not start a reconnect.
     */
    String devicemac = "";
    /**
     * Set in onDestroy and checked by the delayed write and by the receiver, so work queued before
     * destruction does not touch the service afterwards.
     */
    boolean isDestory = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 将当前Activity添加到活动收集器中
        ActivityCollector.addActivity(this);
        mActivity = this;
        // Each activity instance registers its own receiver, so every live screen reacts to the
        // same state change; the matching unregister in onDestroy is required to avoid leaking the
        // receiver.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver1 = new MyBroadcastReceive();
        registerReceiver(mReceiver1, filter);
    }

    public void setService(BluetoothService bluetoothService) {
        mBluetoothService = bluetoothService;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestory = true;
        ActivityCollector.removeActivity(this);
        unregisterReceiver(mReceiver1);
        // The reference is cleared only if it still points here, so destroying an older screen
        // does not drop a newer screen that was created after it.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    public void unbindService() {
        // Any exception from the platform unbind is caught and logged, and isBind is reset whether
        // or not an unbind took place.
        if (mServiceConnection != null && isBind) {
            try {
                unbindService(mServiceConnection);
                Log.i(TAG, " this.unbindService");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isBind = false;
    }


    //设置serviceconnection对象
    public void setServiceConnection(ServiceConnection serviceConnection) {
        mServiceConnection = serviceConnection;
    }

    /**
     * 绑定服务
     *
     * @return 绑定是否成功
     */
    public boolean bindService() {
        Log.i("rock", "绑定服务");

        // setServiceConnection must be called first; with no connection this returns false without
        // binding.
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (mServiceConnection != null) {
            Log.i("rock", "this.bindService");
            isBind = bindService(new Intent(this, BluetoothService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
            Log.i("rock", "this.bindService:" + isBind);
            return isBind;
        }
        //传进来的serviceconnection 为空
        return false;
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBar();
        }
        // Binding has to follow super.setContentView, because the views it looks up only exist
        // after that call.
        ButterKnife.bind(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBar() {
        // The window is taken from mActivity, which during a subclass's onCreate is the activity
        // that was just created.
        Window window = mActivity.getWindow();
        // The translucent flag must be cleared and the system-bar background flag added, otherwise
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
    }

    public Toolbar initMainToolBar(String title) {
        // The current layout must contain R.id.toolbar with a maintoolbar_title child, otherwise
        // the lookups return null and the next calls fail.
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mtitle = toolbar.findViewById(R.id.maintoolbar_title);
        mtitle.setText(title);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the custom title TextView already shows the
            // text.
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationIcon(R.drawable.to_left_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon acts like the back key, so a subclass that overrides
                // onBackPressed also controls this button.
                onBackPressed();
            }
        });
        return toolbar;
    }

    @Override
    public void finish() {
        super.finish();
        // After the unbind the bound view fields are null, so click handlers must not run once
        // finish has been called.
        ButterKnife.unbind(this);
    }

    public static void showToast(Context mContext, String text) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.toast, null);
        mTextView = view.findViewById(R.id.message);
        mTextView.setText(text);
        Toast toast = new Toast(mContext);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        // The offset uses integer math on the display height, so a 1920-pixel display places the
        // toast 320 pixels above the bottom.
        toast.setGravity(Gravity.BOTTOM, 0, height * 1 / 6);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * Cancels the toast after duration ms. Because the length is still LENGTH_SHORT, this can only
     * shorten it. Each call starts a new Timer thread, which ends after the cancel.
     */
    public static void showTimeToast(final Context mContext, String text, int duration) {
        View viewStart = LayoutInflater.from(mContext).inflate(R.layout.toast, null);
        mTextView = viewStart.findViewById(R.id.message);
        mTextView.setText(text);
        final Toast toastStart = new Toast(mContext);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        toastStart.setGravity(Gravity.BOTTOM, 0, height * 1 / 6);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(viewStart);
        toastStart.show();
        // The TimerTask runs on the Timer's own thread and not on the UI thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                toastStart.cancel();
                timer.cancel();
            }
        };
        // For example, a duration of 1000 cancels the toast after one second; a value longer than
        // LENGTH_SHORT has no extra effect.
        timer.schedule(task, duration);
    }

    public void write(final byte[] buffer) {
        // The indication request and the write both use the same service and characteristic UUIDs,
        // and all three indication callbacks do nothing.
        if (mBluetoothService != null) {
            mBluetoothService.indicate("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", new
                    BleCharacterCallback() {
                        @Override
                        public void onSuccess(BluetoothGattCharacteristic data) {
                        }

                        @Override
                        public void onFailure(BleException exception) {
                        }

                        @Override
                        public void onInitiatedResult(boolean result) {
                        }
                    });
            // The write does not wait for the indication callback; it is posted 200 ms later
            // instead. new Handler() binds to the calling thread's Looper, so write must be called
            // from a thread that has one.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // State is checked again when the post runs, because the activity may
                            // be destroyed or the service may change during the 200 ms wait.
                            if (!isDestory) {
                                if (mBluetoothService != null) {
                                    // An empty buffer still triggers the indication request, but
                                    // nothing is written.
                                    if (buffer.length > 0) {
                                        mBluetoothService.write("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", buffer,
                                                new BleCharacterCallback() {
                                                    @Override
                                                    public void onSuccess(BluetoothGattCharacteristic data) {
                                                        Log.i("rock", "写成功" + String.valueOf(HexUtil.encodeHex(data.getValue())));
                                                    }

                                                    @Override
                                                    public void onFailure(BleException exception) {
                                                        Log.i("rock", "写失败" + mBluetoothService.getName() + exception);
                                                        // The application context is used so the error toast
                                                        // can still be shown if this activity has already
                                                        // gone.
                                                        showToast(MyApplication.getContext(), getString(R.string.communication_error));
                                                    }

                                                    @Override
                                                    public void onInitiatedResult(boolean result) {
                                                        Log.i("rock", "写结果：" + result);
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    });
                }
            }, 200);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 系统蓝牙开关状态监听
     */
    private class MyBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only ACTION_STATE_CHANGED is registered, so the outer switch handles just that
            // action.
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE yields 0, which matches none of the cases and falls to
                    // default.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("rock", "TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e("rock", "STATE_ON");
                            bluetoothState = true;
                            if (stateCallBack != null) {
                                stateCallBack.setState(true);
                            }
                            // A reconnect needs all of the following: the activity is alive, the
                            // service is set, the manager exists and is not connected, and a MAC
                            // address is known.
                            if (!isDestory && mBluetoothService != null) {
                                if (MyApplication.bleManager != null) {
                                    if (!MyApplication.bleManager.isConnected()) {
                                        if (!devicemac.equals("")) {
                                            mBluetoothService.scanAndConnect5(devicemac);
                                        }
                                    }
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("rock", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // Turning Bluetooth off only records the state and notifies the
                            // listener; there is no disconnect or cleanup here.
                            bluetoothState = false;
                            if (stateCallBack != null) {
                                stateCallBack.setState(false);
                            }

                            Log.e("rock", "STATE_OFF");
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * 系统蓝牙打开关闭回调
     */
    interface StateCallBack {
        /**
         * Called from the receiver on the main thread with true for STATE_ON and false for
         * STATE_OFF.
         */
        void setState(boolean flag);
    }
}
