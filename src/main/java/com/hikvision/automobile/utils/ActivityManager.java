/*
 * Keeps weak references to registered activities in one shared list, so registering does not stop
 * an activity from being garbage-collected.
 */
package com.hikvision.automobile.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that register with it, without holding them alive.
 */
public class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        // Each call appends, so registering the same activity twice gives two entries.
        activities.add(new WeakReference<>(activity));
    }
}
