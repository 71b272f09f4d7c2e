/*
 * Drives the device detail screen end to end against a VirtualPump whose coils and holding
 * registers hold the pump's state. Each test builds the pump, stores it as the only device and
 * opens the detail screen through the main list and the pump's advertisement. It then taps rows,
 * dialogs and buttons, and checks both the screen text and the registers the app wrote. The
 * helpers share the pump and detail fields, so pump(...) must run before open(), and open() must
 * run before text, click, enter, pick or plan. Host.idle advances the main looper so Bluetooth
 * replies, echoes and countdown timers run between steps.
 */
package com.sysato.singledosingpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.singledosingpump.activity.AddPlanActivity;
import com.sysato.singledosingpump.activity.DeviceDetailActivity;
import com.sysato.singledosingpump.activity.MainActivity;
import com.sysato.singledosingpump.view.RxDialogSure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {
    /**
     * The same address is given to both the virtual pump and the stored device row.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private VirtualPump pump;
    private DeviceDetailActivity detail;

    /** The pump, in the given mode, with a clock that runs the given minutes ahead of the phone's. */
    private void pump(int mode, int minutesAhead) {
        // The pump's clock is the system clock shifted by minutesAhead, so a negative value puts
        // it behind the phone; the clock tests use -11 and 9 to sit on either side of ten minutes.
        pump = new VirtualPump(MAC, "Pump", -50, "A", 0x0001, 0x0203,
                Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(minutesAhead)));
        // Register 19 holds the working mode: the tests read 1 as "Manual mode", use 2 for the
        // circle rows and read 3 as "Plan mode".
        pump.registers[19] = mode;
    }

    /** The pump stored as the only device and tapped on the main screen: the detail screen it opens. */
    private void open() {
        // prepare resets the BLE manager and the shared Modbus state, so it must come before the
        // device row and the main screen.
        Application app = Host.prepare();
        Host.storeDevice(MAC, "Pump", "A4611", "");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        ExpandableListView list = main.findViewById(R.id.expand_listview);
        // Builds the first child row of the first group straight from the adapter and clicks its
        // layout; with one stored device in the default group, that row is this pump.
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.layout).performClick();
        Host.idle(100);
        // The pump advertises after the tap, and five seconds of looper time let the connection
        // and the reads that fill the screen finish before the detail screen is started.
        pump.advertise();
        Host.idle(5000);
        // The main screen starts the detail screen for a result; Robolectric only records that
        // start, so the test launches it from the recorded intent.
        detail = Host.start(shadowOf(main).getNextStartedActivityForResult().intent);
        Host.idle(500);
    }

    private void open(int mode) {
        pump(mode, 0);
        open();
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        detail.findViewById(id).performClick();
        // 1.5 s lets the write reach the pump and its echo redraw the screen before the caller
        // reads anything.
        Host.idle(1500);
    }

    /** Taps the row, types into the EditDialogSingle it opens and confirms: "" when taken, else the refusal. */
    private String enter(int row, String value) {
        detail.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_content)).setText(value);
        dialog.findViewById(R.id.sure).performClick();
        Host.idle(1500);
        // A dialog that accepts its value closes itself. One still showing means a refusal, whose
        // reason is the latest toast. It is dismissed so that later lookups of the latest dialog
        // find the next one.
        if (!dialog.isShowing()) {
            return "";
        }
        dialog.dismiss();
        return Host.toast();
    }

    /** Picks row i of the list dialog that showDialog opened. */
    private static void pick(int i) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.customerListview)).performItemClick(null, i, i);
        Host.idle(1500);
    }

    /**
     * Starts AddPlanActivity from the intent the detail screen started, sets the time ("HH:mm") and the drip time
     * unless null / 0, taps Save (or Delete) and hands its result back to the detail screen.
     */
    private void plan(String time, int volume, boolean delete) {
        // getNextStartedActivityForResult consumes the recorded start, so each plan call must
        // follow exactly one click that opened AddPlanActivity.
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        AddPlanActivity add = Host.start(started.intent);
        if (time != null) {
            add.findViewById(R.id.set_time_layout).performClick();
            Host.idle(100);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // "HH:mm" is split by position: characters 0–1 give the hour and the rest after the
            // colon gives the minute, so "07:05" becomes 7 and 5.
            picker.updateTime(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(3)));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // A volume of 0 leaves the drip time as the screen filled it, which is how the
        // edit-time-only and delete calls run.
        if (volume > 0) {
            dripTime(add, String.valueOf(volume));
        }
        add.findViewById(delete ? R.id.btn_delete : R.id.btn_sure).performClick();
        // Robolectric does not return results between activities, so the add screen's result code
        // and intent are handed to the detail screen here, and the idle lets the resulting writes
        // reach the pump.
        shadowOf(detail).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Host.idle(2000);
    }

    /** Opens the add-plan screen's drip-time dialog, types the value and taps its sure: the dialog. */
    private static Dialog dripTime(AddPlanActivity add, String value) {
        add.findViewById(R.id.set_volume_layout).performClick();
        Host.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_content)).setText(value);
        dialog.findViewById(R.id.sure).performClick();
        // Returned without idling, so callers can read the refusal toast or dismiss the dialog
        // themselves.
        return dialog;
    }

    @Test
    public void modeComesFromRegister19AndThePickerRebuildsTheViewOnTheEcho() {
        open(1);
        assertEquals("Manual mode", text(R.id.mode_select_txt));
        assertTrue(detail.findViewById(R.id.manual_btn).isShown());
        click(R.id.mode_select_txt);
        // Item 2 is the third entry and writes 3 to register 19; the echo rebuilds the view, so
        // the manual button no longer exists at all.
        pick(2);
        assertEquals(3, pump.registers[19]);
        assertEquals("Plan mode", text(R.id.mode_select_txt));
        assertTrue(detail.findViewById(R.id.titration_cycle_txt).isShown());
        assertNull(detail.findViewById(R.id.manual_btn));
    }

    @Test
    public void manualStartWritesTheTimeThenCoil2AndCountsDownStopClearsCoil2() {
        open(1);
        assertEquals("", enter(R.id.drip_time_layout, "30"));
        assertEquals("30s", text(R.id.drip_time_range_txt));
        click(R.id.manual_btn);
        // Register 20 receives the manual drip time, and coil 2 starts the run.
        assertEquals(30, pump.registers[20]);
        assertEquals(1, pump.coils[2]);
        assertEquals("Stop", text(R.id.manual_btn));
        // Together with the 1.5 s from the click this makes 10 s of countdown, so 30s shows as
        // 20s.
        Host.idle(8500);
        assertEquals("20s", text(R.id.drip_time_range_txt));
        click(R.id.manual_btn);
        assertEquals(0, pump.coils[2]);
        assertEquals("Start", text(R.id.manual_btn));
        // Stopping puts the full entered time back on the display.
        assertEquals("30s", text(R.id.drip_time_range_txt));
    }

    @Test
    public void circleSettingsAndSwitchReachThePumpAndTheCyclesCountDown() {
        pump(2, 0);
        pump.registers[21] = 5;
        pump.registers[22] = 10;
        // Register 23 carries the circle count in both of its bytes, 3 << 8 | 3; register 21 is
        // the stop time and register 22 the single drip time, as the three texts below confirm.
        pump.registers[23] = 3 << 8 | 3;
        open();
        assertEquals("3 times", text(R.id.circle_num_txt));
        assertEquals("10s", text(R.id.single_drip_time_txt));
        assertEquals("5s", text(R.id.stop_time_txt));
        assertEquals("", enter(R.id.circle_num_layout, "2"));
        assertEquals("", enter(R.id.single_drip_time_layout, "4"));
        assertEquals("", enter(R.id.stop_time_layout, "6"));
        // Entering a count of 2 writes it into both bytes of register 23.
        assertEquals(2 << 8 | 2, pump.registers[23]);
        assertEquals(4, pump.registers[22]);
        assertEquals(6, pump.registers[21]);
        // Clearing coil 1 lets the assertion below show that turning the circle on sets it as well
        // as coil 4.
        pump.coils[1] = 0;
        click(R.id.toggleBtn);
        assertEquals(1, pump.coils[4]);
        assertEquals(1, pump.coils[1]);
        // While the circle runs, each of the three setting rows refuses to open and toasts
        // instead.
        for (int row : new int[]{R.id.circle_num_layout, R.id.single_drip_time_layout, R.id.stop_time_layout}) {
            ShadowToast.reset();
            detail.findViewById(row).performClick();
            assertEquals("Stop the circle first", Host.toast());
        }
        // One cycle is 4 s of drip plus 6 s of stop, so every 10 s the remaining count drops by
        // one: 2, then 1, then 0, after which the switch turns itself off.
        Host.idle(10000);
        assertEquals("1 times", text(R.id.remain_times_txt));
        Host.idle(10000);
        assertEquals("0 times", text(R.id.remain_times_txt));
        assertFalse(((CompoundButton) detail.findViewById(R.id.toggleBtn)).isChecked());
        click(R.id.toggleBtn);
        // The switch is already off after the count ran out, so two clicks turn it on and off
        // again, leaving coil 4 at 0.
        click(R.id.toggleBtn);
        assertEquals(0, pump.coils[4]);
    }

    @Test
    public void planEntriesAreAddedEditedAndDeletedThroughAddPlanAndTheSwitchWritesCoil3() {
        pump(3, 0);
        // Register 24 is the cycle (1 reads "Every day"), and plan slots keep their drip times
        // from register 26 and their times from register 38 as hour << 8 | minute; slot 0 here is
        // 08:30 for 60 s.
        pump.registers[24] = 1;
        pump.registers[26] = 60;
        pump.registers[38] = 8 << 8 | 30;
        open();
        assertEquals("Every day", text(R.id.titration_cycle_txt));
        assertEquals("60s", text(R.id.titration_total_time));
        click(R.id.titration_cycle_txt);
        // Item 2 writes 3 to register 24, shown as "Every three days".
        pick(2);
        assertEquals(3, pump.registers[24]);
        assertEquals("Every three days", text(R.id.titration_cycle_txt));

        click(R.id.add_plan_layout);
        // The new plan goes into slot 1, the lowest free one: register 39 gets 07:05 and register
        // 27 gets 45, so the total becomes 60 + 45 = 105 s.
        plan("07:05", 45, false);
        assertEquals(7 << 8 | 5, pump.registers[39]);
        assertEquals(45, pump.registers[27]);
        assertEquals("105s", text(R.id.titration_total_time));
        ListView plans = detail.findViewById(R.id.customerListview);
        assertEquals(2, plans.getAdapter().getCount());

        // Position 1 is the 08:30 plan, which puts 07:05 first; the edit intent carries its time
        // as the "time" extra.
        plans.performItemClick(null, 1, 1);
        Intent edit = shadowOf(detail).peekNextStartedActivityForResult().intent;
        assertEquals("08:30", edit.getStringExtra("time"));
        plan("08:40", 90, false);
        assertEquals(8 << 8 | 40, pump.registers[38]);
        assertEquals(90, pump.registers[26]);
        // The edited slot 0 now holds 90 s, so the total is 45 + 90 = 135 s.
        assertEquals("135s", text(R.id.titration_total_time));

        // Deleting position 0, the 07:05 plan, clears both registers of slot 1 and leaves 90 s in
        // total.
        plans.performItemClick(null, 0, 0);
        plan(null, 0, true);
        assertEquals(0, pump.registers[27]);
        assertEquals(0, pump.registers[39]);
        assertEquals(1, plans.getAdapter().getCount());
        assertEquals("90s", text(R.id.titration_total_time));

        click(R.id.toggleBtn);
        assertEquals(1, pump.coils[3]);
        click(R.id.toggleBtn);
        assertEquals(0, pump.coils[3]);
    }

    @Test
    public void aClockMoreThanTenMinutesOffIsOfferedASyncThatSetsThePump() {
        // The pump clock is 11 minutes behind, past the ten-minute limit, so the detail screen
        // offers to sync.
        pump(1, -11);
        open();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof RxDialogSure && offer.isShowing());
        // Clearing coil 1 lets the final assertion show that the sync sets it along with the pump
        // time.
        pump.coils[1] = 0;
        offer.findViewById(R.id.tv_sure).performClick();
        Host.idle(1500);
        // After the sync, the pump time is within 5 s of the phone's.
        assertTrue(Math.abs(Duration.between(LocalDateTime.now(), pump.time()).getSeconds()) < 5);
        assertEquals(1, pump.coils[1]);
    }

    @Test
    public void rangeChecksOfTheDripTimesTheCircleCountAndTheStopTime() {
        open(1);
        // An empty entry is refused as not a number, and 60000 is the inclusive upper bound, while
        // 0 is taken for the manual drip time.
        assertEquals("Please enter a number", enter(R.id.drip_time_layout, ""));
        assertEquals("The time must be 60000 s or less", enter(R.id.drip_time_layout, "60001"));
        assertEquals("", enter(R.id.drip_time_layout, "60000"));
        assertEquals("", enter(R.id.drip_time_layout, "0"));
        // The toast is read right after the tap, before any idle; the click that follows taps the
        // button again before the mode changes.
        detail.findViewById(R.id.manual_btn).performClick();
        assertEquals("The pump is running", Host.toast());
        Host.idle(1500);
        click(R.id.manual_btn);

        click(R.id.mode_select_txt);
        // Item 1 switches to circle mode.
        pick(1);
        assertEquals("The count must be 200 or less", enter(R.id.circle_num_layout, "201"));
        assertEquals("", enter(R.id.circle_num_layout, "200"));
        // A count of 200 goes into both bytes of register 23, and a count of 0 reads back as
        // "Endless".
        assertEquals(200 << 8 | 200, pump.registers[23]);
        assertEquals("", enter(R.id.circle_num_layout, "0"));
        assertEquals("Endless", text(R.id.circle_num_txt));
        assertEquals("The value cannot be 0", enter(R.id.single_drip_time_layout, "0"));
        assertEquals("The time must be 60000 s or less", enter(R.id.single_drip_time_layout, "60001"));
        assertEquals("", enter(R.id.single_drip_time_layout, "60000"));
        assertEquals("The time must be 60000 s or less", enter(R.id.stop_time_layout, "60001"));
        // Register 21 is set to 9 by hand so writing 0 visibly changes it: the stop time accepts
        // 0, whereas the single drip time refuses it.
        pump.registers[21] = 9;
        assertEquals("", enter(R.id.stop_time_layout, "0"));
        assertEquals(0, pump.registers[21]);
        assertEquals(60000, pump.registers[22]);

        click(R.id.mode_select_txt);
        pick(2);
        click(R.id.add_plan_layout);
        // The add screen is started directly here, without plan(), so its own checks can be driven
        // one by one.
        AddPlanActivity add = Host.start(shadowOf(detail).getNextStartedActivityForResult().intent);
        for (String[] refused : new String[][]{{"0", "The value cannot be 0"}, {"60001", "The time must be 60000 s or less"}}) {
            Dialog volume = dripTime(add, refused[0]);
            assertEquals(refused[1], Host.toast());
            volume.dismiss();
        }
        // Saving with no drip time set is refused by a toast, and the screen stays open.
        add.findViewById(R.id.btn_sure).performClick();
        Host.idle(100);
        assertEquals("The drip time cannot be 0", Host.toast());
        assertFalse(add.isFinishing());
        // 30 is taken and the following 0 is refused, so the result still carries 30 as the
        // "volume" extra.
        for (String value : new String[]{"30", "0"}) {
            dripTime(add, value).dismiss();
        }
        add.findViewById(R.id.btn_sure).performClick();
        assertEquals(30, shadowOf(add).getResultIntent().getIntExtra("volume", 0));
    }

    @Test
    public void aNewPlanTakesTheLowestFreeSlotRepeatedTimesAreRefusedAndTwelveIsFull() {
        pump(3, 0);
        // Slots 0 and 2–11 get 10 s at slot:00 hours, for example slot 2 at 02:00, leaving slot 1
        // as the only free slot.
        for (int slot = 0; slot < 12; slot++) {
            if (slot != 1) {
                pump.registers[26 + slot] = 10;
                pump.registers[38 + slot] = slot << 8;
            }
        }
        open();
        click(R.id.add_plan_layout);
        // 02:00 clashes with slot 2, so the plan is refused and slot 1 stays empty.
        plan("02:00", 5, false);
        assertEquals("A plan with this time already exists", Host.toast());
        assertEquals(0, pump.registers[27]);
        ListView plans = detail.findViewById(R.id.customerListview);
        // Position 0 is slot 0 at 00:00. Moving it to 03:00 clashes with slot 3 and its drip time
        // stays 10, while changing only the drip time keeps its time and writes 20.
        plans.performItemClick(null, 0, 0);
        plan("03:00", 20, false);
        assertEquals("A plan with this time already exists", Host.toast());
        assertEquals(10, pump.registers[26]);
        plans.performItemClick(null, 0, 0);
        plan(null, 20, false);
        assertEquals(20, pump.registers[26]);

        click(R.id.add_plan_layout);
        // 23:59 fills slot 1, registers 39 and 27. With twelve plans, the next add is refused and
        // no screen is started.
        plan("23:59", 5, false);
        assertEquals(23 << 8 | 59, pump.registers[39]);
        assertEquals(5, pump.registers[27]);
        assertEquals(12, plans.getAdapter().getCount());
        click(R.id.add_plan_layout);
        assertEquals("At most 12 plans can be added", Host.toast());
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
    }

    @Test
    public void theWeekdayMaskIsReadFromRegister25AndWrittenWithTheWeeklyCycle() {
        pump(3, 0);
        pump.registers[24] = 4;
        // The cycle 4 reads "Every week", and mask bits 0, 2 and 6 are shown as Mon, Wed and Sun,
        // so bit 0 is Monday; the two drip times add up to 150 s.
        pump.registers[25] = 0b1000101;
        pump.registers[26] = 120;
        pump.registers[27] = 30;
        open();
        assertEquals("Every week", text(R.id.titration_cycle_txt));
        assertTrue(detail.findViewById(R.id.every_week_layout).isShown());
        assertEquals("Mon、Wed、Sun", text(R.id.week_day_select_txt));
        click(R.id.mode_select_txt);
        // Item 0 switches to manual mode; the mode picker is then reopened and item 2, plan mode,
        // is clicked without the idling helper.
        pick(0);
        click(R.id.mode_select_txt);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.customerListview)).performItemClick(null, 2, 2);
        // Running the looper one task at a time checks that, while the plan view is rebuilt, the
        // total is either absent or already 150s, never another value.
        for (int step = 0; step < 40; step++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            TextView total = detail.findViewById(R.id.titration_total_time);
            assertTrue(total == null || total.getText().toString().equals("150s"));
        }
        Host.idle(1500);
        // The weekday mask survives the trip through manual mode.
        assertEquals("Mon、Wed、Sun", text(R.id.week_day_select_txt));
        // Each pass sets register 24 back to 1 so that choosing weekly, picker item 3, is a change
        // that gets written.
        for (int[] ticked : new int[][]{{0, 1, 3, 5}, {1, 5}}) {
            pump.registers[24] = 1;
            click(R.id.titration_cycle_txt);
            pick(3);
            Dialog days = ShadowDialog.getLatestDialog();
            ListView list = days.findViewById(R.id.customerListview);
            for (int day : ticked) {
                list.getAdapter().getView(day, null, list).findViewById(R.id.checkbox).performClick();
            }
            days.findViewById(R.id.sure).performClick();
            Host.idle(1500);
        }
        assertEquals(4, pump.registers[24]);
        // The register ends with bits 1 and 5, the days ticked on the last pass, shown as Tue and
        // Sat.
        assertEquals(0b0100010, pump.registers[25]);
        assertEquals("Tue、Sat", text(R.id.week_day_select_txt));
    }

    @Test
    public void aClockWithinTenMinutesIsNotOfferedASync() {
        // Nine minutes ahead is within the limit, so no sync dialog is shown.
        pump(1, 9);
        open();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof RxDialogSure));
    }
}
