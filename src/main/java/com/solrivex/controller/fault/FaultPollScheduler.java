package com.solrivex.controller.fault;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import io.dcloud.PandoraEntry;

/**
 * 由 AlarmManager.setAlarmClock 精确调度。
 * 亮屏 15s、灭屏 20s。
 */
public final class FaultPollScheduler {

    private static final String TAG = "FaultPollScheduler";
    /**
     * REQ and REQ_SHOW differ so the poll and show PendingIntents do not replace each other.
     */
    private static final int REQ = 96950;
    public static final long INTERVAL_MS = 15_000L;
    /** 息屏时的轮询间隔 */
    public static final long INTERVAL_SCREEN_OFF_MS = 20_000L;

    private FaultPollScheduler() {
    }

    /**
     * Does nothing when disabled, and scheduleNext checks again.
     */
    public static void ensureScheduled(Context ctx) {
        if (!FaultAuthStore.isEnabled(ctx)) {
            return;
        }
        scheduleNext(ctx);
    }

    /**
     * Arms one alarm. FaultPollReceiver calls this after every tick, so polling continues as a
     * chain of one-shot alarms.
     */
    public static void scheduleNext(Context ctx) {
        if (ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        if (!FaultAuthStore.isEnabled(app)) {
            return;
        }
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = pi(app);
        boolean screenOff = FaultScreenWake.isScreenOff(app);
        // The interval is picked at scheduling time from the current screen state.
        long interval = screenOff ? INTERVAL_SCREEN_OFF_MS : INTERVAL_MS;
        // setAlarmClock takes wall-clock time while the fallbacks take elapsed time since boot, so
        // both are computed.
        long triggerAt = System.currentTimeMillis() + interval;
        long triggerElapsed = SystemClock.elapsedRealtime() + interval;
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, showPi(app)), pi);
            Log.i(TAG, "scheduled AlarmClock +" + interval + " screenOff=" + screenOff);
        } catch (Throwable t1) {
            Log.w(TAG, "setAlarmClock failed", t1);
            try {
                // On API 23 and up, setExactAndAllowWhileIdle is tried next. setExact follows if
                // that is unavailable or throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi);
                    Log.i(TAG, "scheduled exactWhileIdle +" + interval);
                    return;
                }
            } catch (Throwable t2) {
                Log.w(TAG, "setExactAndAllowWhileIdle failed", t2);
            }
            try {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi);
                Log.i(TAG, "scheduled fallback +" + interval);
            } catch (Throwable t3) {
                Log.e(TAG, "scheduleNext failed", t3);
            }
        }
    }

    public static void cancel(Context ctx) {
        if (ctx == null) {
            return;
        }
        Context app = ctx.getApplicationContext();
        try {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Matches the scheduled alarm because pi builds the same component, action and
                // request code.
                am.cancel(pi(app));
            }
            Log.i(TAG, "cancelled");
        } catch (Throwable t) {
            Log.w(TAG, "cancel failed", t);
        }
    }

    private static final int REQ_SHOW = 96951;

    /**
     * Built on every call, and FLAG_UPDATE_CURRENT reuses the existing PendingIntent for these
     * parameters.
     */
    private static PendingIntent pi(Context app) {
        Intent i = new Intent(app, FaultPollReceiver.class);
        i.setAction(FaultPollReceiver.ACTION_POLL);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(app, REQ, i, flags);
    }

    private static PendingIntent showPi(Context app) {
        // Opened when the user taps the alarm clock shown by the system, carrying
        // fault_monitor_open=true.
        Intent i = new Intent(app, PandoraEntry.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("fault_monitor_open", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(app, REQ_SHOW, i, flags);
    }
}
