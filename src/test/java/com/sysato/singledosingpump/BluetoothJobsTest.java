/*
 * Drives the app's screens under Robolectric against simulated pumps, advancing the main looper by
 * set amounts with Host.idle. It then checks what lands in the device table, the shared
 * preferences, the shared ModbusCommand values, toasts and on-screen text. Each test starts from
 * Host.prepare and a pump with mac MAC, and the flows run from the list screen through adding,
 * opening, settings and Bluetooth being switched back on. Results of screens started for a result
 * are handed back to the list by hand with receiveResult.
 */
package com.sysato.singledosingpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sysato.singledosingpump.activity.AddDeviceActivity;
import com.sysato.singledosingpump.activity.DeviceDetailActivity;
import com.sysato.singledosingpump.activity.MainActivity;
import com.sysato.singledosingpump.application.MyApplication;
import com.sysato.singledosingpump.sockets.ModbusCommand;
import com.sysato.singledosingpump.utils.Constants;
import com.sysato.singledosingpump.utils.SQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Jobs 4, 5, 11 and 13: adding, opening and setting up a pump over Bluetooth, and reconnecting. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;
    private VirtualPump pump;

    @Before
    public void setUp() {
        app = Host.prepare();
        // Its serial parts A, 0x0001 and 0x0203 are the ones the tests expect to see stored as
        // A4611, and its -50 lies between the two extra pumps of the first test.
        pump = new VirtualPump(MAC, "Pump-1", -50, "A", 0x0001, 0x0203);
    }

    @Test
    public void addDeviceStoresTheStrongestNewPumpAndTheListShowsIt() {
        // Already in the table and the strongest, so it is counted but must not be chosen.
        VirtualPump stored = new VirtualPump("00:11:22:33:44:66", "Pump-0", -30, "A", 0, 1);
        VirtualPump weak = new VirtualPump("00:11:22:33:44:77", "Pump-2", -80, "B", 0, 2);
        Host.storeDevice("00:11:22:33:44:66", "Pump-0", "A1", "");
        Activity main = Host.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.add_device).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        Activity screen = Host.start(add.intent);
        Host.idle(100);
        stored.advertise();
        pump.advertise();
        Host.idle(100);
        tap(screen, R.id.img_scan);
        weak.advertise();
        Host.idle(100);
        // All three advertising pumps are counted, and the one stored row is reported as already
        // added.
        assertEquals("Found (3) devices,1 already added", text(screen, R.id.add_hint_txt));
        Host.idle(6000);
        // Of the two new pumps, Pump-1 at -50 beats Pump-2 at -80, so it alone is stored, with
        // serial A4611 and an empty group; the stored row is unchanged.
        assertEquals(Arrays.asList("00:11:22:33:44:66|Pump-0|A1|", MAC + "|Pump-1|A4611|"), rows());
        assertTrue(screen.isFinishing());
        // The add screen's result is delivered to the list by hand, after which the new pump shows
        // as the second row.
        shadowOf(main).receiveResult(add.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("Pump-1", text(row(main, 1), R.id.device_name_txt));
        assertEquals("A4611", text(row(main, 1), R.id.device_sn_txt));
    }

    @Test
    public void addDeviceReadsSerialAndModel() {
        // Each case is a serial prefix, two numbers and the serial expected in the table; the
        // second matches the shared pump without its A, and the third expects the leading NUL of
        // the prefix not to appear.
        Object[][] cases = {{"AB", 0x12, 0x3456, "AB1193046"}, {"", 1, 0x0203, "4611"}, {"\0B", 0, 0xFF, "B255"}};
        for (int i = 0; i < cases.length; i++) {
            String mac = "00:11:22:33:44:0" + i;
            VirtualPump p = new VirtualPump(mac, "P" + i, -60, (String) cases[i][0], (int) cases[i][1], (int) cases[i][2]);
            Host.start(new Intent(app, AddDeviceActivity.class));
            Host.idle(100);
            p.advertise();
            Host.idle(6000);
            // Indexed by i because each pass should add exactly one row.
            assertEquals(mac + "|P" + i + "|" + cases[i][3] + "|", rows().get(i));
        }
    }

    @Test
    public void addDeviceWithNoNewPumpThenBluetoothOff() {
        // The only advertising pump is already stored, so the scan ends with nothing new, shown in
        // both the hint and a toast.
        Host.storeDevice(MAC, "Pump-1", "A4611", "");
        Activity add = Host.start(new Intent(app, AddDeviceActivity.class));
        Host.idle(100);
        pump.advertise();
        Host.idle(6000);
        assertEquals("No new device found", text(add, R.id.add_hint_txt));
        assertEquals("No new device found", Host.toast());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, a scan tap only asks for Bluetooth, and the turn-on button is
        // expected to enable the adapter.
        tap(add, R.id.img_scan);
        assertEquals("Please turn on Bluetooth", text(add, R.id.add_hint_txt));
        tap(add, R.id.turn_on_bluetooth_btn);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void addDeviceStaysIdleWhenLocationIsDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity add = Host.start(new Intent(app, AddDeviceActivity.class));
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        // The denial is fed back through the activity's own result callback, after which a pump in
        // range must leave no hint and no row.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle(100);
        pump.advertise();
        Host.idle(6000);
        assertEquals("", text(add, R.id.add_hint_txt));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void openingADeviceReadsItAndOpensTheDetail() {
        Host.storeDevice(MAC, "Pump-1", "A4611", "");
        // Values the opening read is expected to copy into ModbusCommand: coil 3 and registers 19
        // and 49.
        pump.coils[3] = 1;
        pump.registers[19] = 3;
        pump.registers[49] = 0x0C1E;
        Activity main = Host.start(new Intent(app, MainActivity.class));
        row(main, 0).performClick();
        Host.idle(100);
        pump.advertise();
        Host.idle(3000);
        // Opening completes only after the pump advertises: the detail screen is started, and the
        // serial and mac are saved in preferences.
        assertEquals(DeviceDetailActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences sp = app.getSharedPreferences(Constants.SP_NAME, 0);
        assertEquals("A4611", sp.getString("sn", ""));
        assertEquals(MAC, sp.getString("mac", ""));
        ModbusCommand m = ModbusCommand.getInstance();
        assertEquals(1, m.valueCoil[3]);
        assertEquals(3, m.valueHold[19]);
        assertEquals(0x0C1E, m.valueHold[49]);
        // Tapped again while linked: a garbled answer, then the link is lost.
        row(main, 0).performClick();
        BluetoothGatt gatt = MyApplication.bleManager.getBluetoothGatt();
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(Constants.SERVICE_UUID))
                .getCharacteristic(UUID.fromString(Constants.UUID));
        // Fed straight into the GATT callback as if the pump had answered; the test expects it to
        // be rejected as a communication error, and the later dropped link to be reported as a
        // disconnect.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, new byte[]{2, 1, 1, 8, 0, 0});
        Host.idle(50);
        assertEquals("Communication error", Host.toast());
        pump.dropLink();
        Host.idle(100);
        assertEquals("Disconnected", Host.toast());
    }

    @Test
    public void openingAnUnreachableDeviceTellsNotFoundFromConnectFailed() {
        Host.storeDevice(MAC, "Pump-1", "A4611", "");
        Activity main = Host.start(new Intent(app, MainActivity.class));
        // With the pump out of range and never advertising, the search is expected to end as not
        // found.
        pump.setInRange(false);
        row(main, 0).performClick();
        Host.idle(6000);
        assertEquals("Device not found", Host.toast());
        pump.setInRange(true);
        row(main, 0).performClick();
        Host.idle(100);
        pump.advertise();
        // Only one queued main-looper task runs before the pump leaves range; the test then
        // expects Connection failed rather than Device not found.
        shadowOf(Looper.getMainLooper()).runOneTask();
        pump.setInRange(false);
        Host.idle(31000);
        assertEquals("Connection failed", Host.toast());
    }

    @Test
    public void settingsFlashRenameAndRemove() {
        Host.storeDevice(MAC, "Pump-1", "A4611", "");
        Activity main = Host.start(new Intent(app, MainActivity.class));
        ShadowActivity.IntentForResult set = openSettings(main);
        Activity screen = Host.start(set.intent);
        Host.idle(100);
        TextView light = screen.findViewById(R.id.lit_device);
        // Before any link, the flash tap must only toast.
        tap(screen, R.id.lit_device);
        assertEquals("The device is not connected", Host.toast());
        pump.advertise();
        Host.idle(1000);
        tap(screen, R.id.lit_device);
        // The checks at 5900 ms and 200 ms later expect the flash label to show its count and then
        // return to its idle text between those two points.
        Host.idle(5900);
        assertEquals(1, pump.coils[0]);
        assertEquals("Flashing(1)", light.getText().toString());
        Host.idle(200);
        assertEquals("Flash the light", light.getText().toString());

        tap(screen, R.id.name_layout);
        Dialog edit = ShadowDialog.getLatestDialog();
        // Confirming with an empty field must toast and keep the dialog open.
        edit.findViewById(R.id.sure).performClick();
        assertEquals("The name cannot be empty", Host.toast());
        assertTrue(edit.isShowing());
        ((EditText) edit.findViewById(R.id.edit_content)).setText("Tank 2");
        edit.findViewById(R.id.sure).performClick();
        // The new name is saved in preferences under the serial plus name, A4611name, and the list
        // shows it after the settings result comes back.
        assertEquals("Tank 2", app.getSharedPreferences(Constants.SP_NAME, 0).getString("A4611name", ""));
        screen.onBackPressed();
        shadowOf(main).receiveResult(set.intent, shadowOf(screen).getResultCode(), null);
        assertEquals("Tank 2", text(row(main, 0), R.id.device_name_txt));

        set = openSettings(main);
        screen = Host.start(set.intent);
        Host.idle(100);
        tap(screen, R.id.remove_device);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // Confirming removal deletes the only row, so the list has no groups and shows the
        // add-device hint again.
        assertTrue(rows().isEmpty());
        shadowOf(main).receiveResult(set.intent, shadowOf(screen).getResultCode(), null);
        assertEquals(0, ((ExpandableListView) main.findViewById(R.id.expand_listview)).getExpandableListAdapter()
                .getGroupCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_device_hint).getVisibility());
    }

    @Test
    public void bluetoothBackOnReconnectsTheRememberedPump() {
        Host.storeDevice(MAC, "Pump-1", "A4611", "");
        Activity main = Host.start(new Intent(app, MainActivity.class));
        row(main, 0).performClick();
        Host.idle(100);
        pump.advertise();
        Host.idle(3000);
        Host.start(shadowOf(main).getNextStartedActivity());
        Host.idle(500);
        assertTrue(pump.isLinked());
        pump.dropLink();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Host.idle(100);
        shadowOf(adapter).setEnabled(true);
        // The state broadcast is sent by the test itself after the adapter is turned back on; the
        // app is then expected to relink the remembered pump once it advertises.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle(100);
        pump.advertise();
        Host.idle(1000);
        assertTrue(pump.isLinked());
        assertEquals("Connected", Host.toast());
    }

    /** A click, then the looper, so ButterKnife's debouncing (one static flag) lets the next click through. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idle(0);
    }

    private static ShadowActivity.IntentForResult openSettings(Activity main) {
        row(main, 0).findViewById(R.id.img_set).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The list's device row, as the adapter binds it (group 0). */
    private static View row(Activity main, int child) {
        ExpandableListView list = main.findViewById(R.id.expand_listview);
        // Builds the row with no convertView, so each call gives a fresh view bound from the
        // adapter's current data rather than one on screen.
        return list.getExpandableListAdapter().getChildView(0, child, false, null, list);
    }

    private static String text(Object in, int id) {
        // Any argument that is neither an Activity nor a View throws ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The table's rows as "mac|name|snKey|groups". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Opens its own helper on each call and closes the cursor and helper when done; rows come
        // in whatever order the query returns, and a null column is joined as the text null.
        try (SQLiteHelper h = new SQLiteHelper(app); Cursor c = h.getReadableDatabase().query(SQLiteHelper.table_name,
                new String[]{"mac", "name", "snKey", "groups"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
            }
        }
        return rows;
    }
}
