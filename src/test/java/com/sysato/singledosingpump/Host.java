package com.sysato.singledosingpump;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.clj.fastble.BleManager;
import com.sysato.singledosingpump.application.MyApplication;
import com.sysato.singledosingpump.service.BluetoothService;
import com.sysato.singledosingpump.sockets.ModbusCommand;
import com.sysato.singledosingpump.utils.SQLiteHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * The host's part, as Android does it for an installed app: a signing certificate, the permissions the user grants,
 * Bluetooth on with BLE, bindService reaching the real BluetoothService from the manifest.
 */
public final class Host {
    private Host() {
    }

    /** Call first in each run; the BLE manager and the Modbus queue and values start anew, as in a new process. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("debug certificate".getBytes())};
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MyApplication.bleManager = new BleManager(app);
        ModbusCommand modbus = ModbusCommand.getInstance();
        modbus.clearCommand();
        Arrays.fill(modbus.valueCoil, 0);
        Arrays.fill(modbus.valueHold, 0);
        // ButterKnife takes no click until the looper next runs after one: a click that ended the last run must not
        // swallow this run's first.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        Intent bind = new Intent(app, BluetoothService.class);
        BluetoothService service = Robolectric.buildService(BluetoothService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, pm.resolveService(bind, 0).serviceInfo.name), service.onBind(bind));
        return app;
    }

    /** Starts the screen that the intent names, as the system does for startActivity. */
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T activity = (T) Robolectric.buildActivity(screen, intent).setup().get();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's timers and the Bluetooth events run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stores a device in the app's table, as AddDeviceActivity does (group "" is the default group). */
    public static void storeDevice(String mac, String name, String sn, String group) {
        ContentValues row = new ContentValues();
        row.put("mac", mac);
        row.put("name", name);
        row.put("snKey", sn);
        row.put("groups", group);
        try (SQLiteHelper h = new SQLiteHelper(RuntimeEnvironment.getApplication())) {
            h.getWritableDatabase().insert(SQLiteHelper.table_name, null, row);
        }
    }

    /** The text of the latest BaseActivity.showToast toast, as the user reads it. */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
}
