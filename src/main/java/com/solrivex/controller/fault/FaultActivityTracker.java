/*
 * Keeps a process-wide list of activities fed by application lifecycle callbacks. install must run
 * once with any context before snapshot can return anything; until then the list stays empty.
 * Adding, removing and copying all lock the same list, so a snapshot never sees a half-finished
 * change.
 */
package com.solrivex.controller.fault;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities, so FaultJsWake can reach their WebViews.
 */
public final class FaultActivityTracker {

    /**
     * Guarded by its own monitor rather than the class lock that install holds; track checks
     * contains before adding, so each activity appears at most once.
     */
    private static final List<Activity> LIVE = new ArrayList<>();
    /** The application the callbacks are registered with, so each application gets them once. */
    private static Application installedOn;

    private FaultActivityTracker() {}

    /**
     * Registers the lifecycle callbacks once. An activity that already exists is taken up at its
     * next start or resume, and any activity is dropped when it is destroyed.
     */
    public static synchronized void install(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // A context whose application context is not an Application, or is the application
        // registered last time, is ignored, so the callbacks never register twice on it.
        if (!(app instanceof Application) || app == installedOn) return;
        installedOn = (Application) app;
        installedOn.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                track(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                track(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                track(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (LIVE) {
                    LIVE.remove(activity);
                }
            }
        });
    }

    /**
     * Created, started and resumed all land here, so the contains check is what keeps an activity
     * from being listed several times.
     */
    private static void track(Activity activity) {
        synchronized (LIVE) {
            if (!LIVE.contains(activity)) LIVE.add(activity);
        }
    }

    /** A copy, so callers may iterate while activities come and go. */
    public static List<Activity> snapshot() {
        synchronized (LIVE) {
            return new ArrayList<>(LIVE);
        }
    }
}
