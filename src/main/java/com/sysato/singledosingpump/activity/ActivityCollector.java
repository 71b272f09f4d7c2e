package com.sysato.singledosingpump.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动收集器：the open activities, so the app can finish them all at once.
 */
public class ActivityCollector {
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    //结束所有活动
    public static void finshAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
