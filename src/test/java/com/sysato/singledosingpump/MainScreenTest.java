/*
 * Exercises the launch guide, the privacy dialog, and the main screen's device list, long-press
 * menu and double-back exit through the real activities, with Host.prepare resetting shared state
 * at the start of each test. Devices are written straight into the app's table by
 * Host.storeDevice. shown() reads the list back as the user sees it, building every group and
 * child view from the adapter into one "[group] name/sn" string. longPress and privacyDialog find
 * the menu entry and the privacy dialog among the dialogs Robolectric recorded, and Host.idle
 * moves the looper clock so timers, the long-press timeout and the back-key window can expire.
 */
package com.sysato.singledosingpump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysato.singledosingpump.activity.GuideActivity;
import com.sysato.singledosingpump.activity.MainActivity;
import com.sysato.singledosingpump.activity.RemoveGroupActivity;
import com.sysato.singledosingpump.activity.TutorialListActivity;
import com.sysato.singledosingpump.activity.UserProtocolActivity;
import com.sysato.singledosingpump.utils.SQLiteHelper;
import com.sysato.singledosingpump.utils.SharePreferenceUtil;
import com.sysato.singledosingpump.view.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/** Jobs 1, 2, 3, 12 and 14: the guide, the privacy dialog and the main screen's list and back key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void guideTurnsItsPagesThenOpensMain() {
        Application app = Host.prepare();
        // The launch time is noted so the first idle lands 1900 ms after launch, however much
        // virtual time setup took.
        long start = SystemClock.uptimeMillis();
        Activity guide = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ViewPager pager = guide.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        Set<Integer> pages = new HashSet<>();
        // Each pager child's background records the drawable it came from, which identifies the
        // two guide pages.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(shadowOf(pager.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.guide1, R.drawable.guide2)), pages);
        // The page turns between 1.9 s and 2.1 s after launch, and MainActivity starts between 3.1
        // s and 3.3 s, when the guide also finishes.
        Host.idle(start + 1900 - SystemClock.uptimeMillis());
        assertEquals(0, pager.getCurrentItem());
        Host.idle(200);
        assertEquals(1, pager.getCurrentItem());
        Host.idle(1000);
        assertNull(shadowOf(guide).getNextStartedActivity());
        Host.idle(200);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        Host.start(next);

        // A second guide is backed out of and destroyed; 4 s later it has still started nothing,
        // so its pending timer does not outlive it.
        ActivityController<GuideActivity> left = Robolectric.buildActivity(GuideActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        Host.idle(4000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "zh")
    public void privacyDialogShowsUntilAgreed() {
        Application app = Host.prepare();
        Intent intent = new Intent(app, MainActivity.class);
        MainActivity main = Host.start(intent);
        PrivacyPolicyDialog dialog = privacyDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.tv_privacy);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Sorting the spans by start position pairs the first link in the text with type 1 and the
        // second with type 2.
        Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
        String[] titles = {"《加药泵应用用户服务协议》", "《加药泵应用隐私政策》"};
        for (int type = 1; type <= 2; type++) {
            ClickableSpan link = links[type - 1];
            assertEquals(titles[type - 1],
                    spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
            link.onClick(text);
            // The links start UserProtocolActivity through the application, so the start is read
            // from the application's shadow.
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(UserProtocolActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(type, open.getIntExtra("type", 0));
        }

        // "Later" closes the dialog, finishes the main screen and kills the app's process.
        dialog.findViewById(R.id.tv_later).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Nothing was saved by "Later", so a new start shows a new privacy dialog.
        Host.start(intent);
        PrivacyPolicyDialog again = privacyDialog();
        assertNotSame(dialog, again);
        again.findViewById(R.id.tv_agree).performClick();
        assertFalse(again.isShowing());
        // Agreeing stores false under "privacy". The next start shows no new dialog, so the latest
        // one found is still the agreed one.
        assertFalse(new SharePreferenceUtil(app, "sp_name").getBoolean("privacy", true));
        Host.start(intent);
        assertEquals(again, privacyDialog());
    }

    @Test
    public void listGroupsTheTableAndRereadsItOnPull() {
        Application app = Host.prepare();
        Host.storeDevice("01", "P1", "S1", "Tank");
        Host.storeDevice("02", "P2", "S2", "");
        Host.storeDevice("03", "P3", "S3", "Pool");
        Host.storeDevice("04", "P4", "S4", "Tank");
        // A preference named after the SN plus "name" replaces the stored name, so S3 is listed as
        // "Renamed".
        new SharePreferenceUtil(app, "sp_name").putString("S3name", "Renamed");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        assertNull(privacyDialog());
        assertEquals(View.GONE, main.findViewById(R.id.add_device_hint).getVisibility());
        // Here the default group comes first and the other groups follow in the order their first
        // device was stored; devices keep their storing order.
        assertEquals("[Default group] P2/S2 [Tank] P1/S1 P4/S4 [Pool] Renamed/S3", shown(main));

        Host.storeDevice("05", "P5", "S5", "Tank");
        View refresh = main.findViewById(R.id.refreshLayout);
        // A drag from y 100 to 300 pulls the refresh layout, and the reread picks up P5, stored
        // after the screen was built.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 300, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 300, 0));
        Host.idle(100);
        assertEquals("[Default group] P2/S2 [Tank] P1/S1 P4/S4 P5/S5 [Pool] Renamed/S3", shown(main));
        // 8 rows: 3 group headers plus 5 devices, which counts every child and so shows that all
        // groups are expanded.
        assertEquals(8, ((ExpandableListView) main.findViewById(R.id.expand_listview)).getCount());

        main.findViewById(R.id.iv_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialListActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(((ListView) Host.start(help).findViewById(R.id.tutorial_list)).getCount() > 0);
    }

    @Test
    public void longPressRemovesFromGroupOrRemovesDevice() {
        Application app = Host.prepare();
        Host.storeDevice("01", "P1", "S1", "Tank");
        Host.storeDevice("02", "P2", "S2", "");
        Host.storeDevice("03", "P3", "S3", "Pool");
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        assertEquals("[Default group] P2/S2 [Tank] P1/S1 [Pool] P3/S3", shown(main));

        // Group 1, child 0 is P1 in Tank.
        longPress(main, 1, 0, "Remove from group");
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("01", request.getStringExtra("mac"));
        RemoveGroupActivity remove = Host.start(request);
        RecyclerView groups = remove.findViewById(R.id.recyclerview);
        TextView group = (TextView) groups.getChildAt(0);
        assertEquals("Tank", group.getText().toString());
        group.performClick();
        assertTrue(remove.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
        // The result is handed back by hand. P1 then sits in the default group, and Tank, now
        // empty, disappears.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("[Default group] P1/S1 P2/S2 [Pool] P3/S3", shown(main));

        // Group 1 is now Pool, so P3 is removed and the toast confirms it.
        longPress(main, 1, 0, "Remove device");
        assertEquals("Deleted", Host.toast());
        assertEquals("[Default group] P1/S1 P2/S2", shown(main));
        assertEquals(View.GONE, main.findViewById(R.id.add_device_hint).getVisibility());
        // Child 1 is removed before child 0 so the second index still points at a device.
        longPress(main, 0, 1, "Remove device");
        longPress(main, 0, 0, "Remove device");
        assertEquals("", shown(main));
        // The add-device hint shows only once the list is empty, and the table is empty too.
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_device_hint).getVisibility());
        assertEquals(0, DatabaseUtils.queryNumEntries(new SQLiteHelper(app).getReadableDatabase(),
                SQLiteHelper.table_name));
    }

    @Test
    public void secondBackWithinTwoSecondsClosesEveryScreenAndExits() {
        Application app = Host.prepare();
        MainActivity main = Host.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.iv_help).performClick();
        Activity help = Host.start(shadowOf(main).getNextStartedActivity());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back shows the exit toast. A second back exactly 2000 ms later only toasts
        // again and does not finish, so the window is shorter than 2000 ms.
        main.dispatchKeyEvent(back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Host.idle(2000);
        main.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // The third back comes 1999 ms after the second, inside the window, and exits.
        Host.idle(1999);
        SecurityManager host = System.getSecurityManager();
        // The replacement security manager turns System.exit into an exception so the test JVM
        // keeps running; its empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.dispatchKeyEvent(back);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous security manager is restored whether or not the exit happened.
            System.setSecurityManager(host);
        }
        assertTrue(main.isFinishing());
        // The exit finishes every open screen, including the help screen started on top of main.
        assertTrue(help.isFinishing());
    }

    /** The list as the user reads it: "[group] name/sn ...". */
    private static String shown(Activity main) {
        ExpandableListView list = main.findViewById(R.id.expand_listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View group = adapter.getGroupView(g, true, null, list);
            text.append(" [").append(((TextView) group.findViewById(R.id.group_name)).getText()).append(']');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                text.append(' ').append(((TextView) row.findViewById(R.id.device_name_txt)).getText())
                        .append('/').append(((TextView) row.findViewById(R.id.device_sn_txt)).getText());
            }
        }
        // trim drops the leading space that the first " [" leaves.
        return text.toString().trim();
    }

    /** Presses a device row past the long-press time and lifts the finger, then taps the menu entry. */
    private static void longPress(Activity main, int group, int child, String entry) {
        Host.idle(100);
        ExpandableListView list = main.findViewById(R.id.expand_listview);
        // The child's flat position is converted to an index among the on-screen children by
        // subtracting the first visible position.
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View layout = list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.layout);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The finger is held 200 ms past the long-press timeout so the long click fires before the
        // finger lifts.
        Host.idle(ViewConfiguration.getLongPressTimeout() + 200);
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle(100);
        ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.content_layout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // contentEquals compares the text as a CharSequence, whether or not it is a plain
            // String.
            if (menu.getChildAt(i) instanceof TextView && entry.contentEquals(((TextView) menu.getChildAt(i)).getText())) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    private static PrivacyPolicyDialog privacyDialog() {
        // Robolectric keeps every dialog shown during a test, so the last privacy dialog in the
        // list is the newest; null means none has been shown.
        PrivacyPolicyDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof PrivacyPolicyDialog) {
                last = (PrivacyPolicyDialog) dialog;
            }
        }
        return last;
    }
}
