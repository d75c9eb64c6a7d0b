/*
 * Static list of live activities, added to and removed from by BaseActivity's onCreate and
 * onDestroy.
 */
package utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存在的界面，用于一次关闭所有界面
 */
public class ActivityManager {

    private static final List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** 关闭所有界面 */
    public static void finishAllActivities() {
        // Iterates over a copy, so removals during the loop can't disturb it. The list is cleared
        // afterwards even before the activities are destroyed.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
