package com.sysato.singledosingpump;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as its host: `mvn -q test -Dtest=AppStart`.
 * Not a test (a plain test run skips it); it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = Host.prepare();
        new VirtualPump("00:11:22:33:44:55", "Pump-1", -50, "A", 0x0001, 0x0203);

        // The launcher starts GuideActivity; its timer opens MainActivity.
        Activity guide = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Host.idle(4000);
        Activity main = Host.start(shadowOf(guide).getNextStartedActivity());
        Host.idle(2000);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
