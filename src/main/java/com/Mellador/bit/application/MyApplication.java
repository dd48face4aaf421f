package com.Mellador.bit.application;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's Application class. It records activities so that exit() can finish them all.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    // Weak references, so an activity that was destroyed and recreated is not kept in memory.
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Finishes every recorded activity that is still alive.
     */
    public void exit() {
        for (WeakReference<Activity> reference : activities) {
            Activity activity = reference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
