/*
 * Keeps one process-wide list of activities in the order they were added; finishAllActivity
 * finishes each of them and then empties the list.
 */
package com.dorvodex.carkit.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens so exitApp can finish them all.
 */
public class ActivityStack {
    private static ActivityStack instance;
    private List<Activity> mActivities = new ArrayList<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public void finishAllActivity() {
        // Iterates over a copy, so an activity removing itself while being finished cannot disturb
        // the loop.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }
}
