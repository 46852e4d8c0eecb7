package com.solrivex.controller.fault;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * 短时点亮屏幕：获取 8s 的亮屏唤醒锁，两次点亮之间至少间隔 45s（强制点亮除外）。
 */
public final class FaultScreenWake {

    private static final String TAG = "FaultScreenWake";
    private static final long MIN_PULSE_GAP_MS = 45_000L;

    /**
     * Guards screenLock and the cooldown check so concurrent pulses do not create two locks.
     */
    private static final Object LOCK = new Object();
    private static PowerManager.WakeLock screenLock;
    private static volatile long lastPulseAtMs;

    private FaultScreenWake() {
    }

    public static boolean isScreenOff(Context ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            PowerManager pm = (PowerManager) ctx.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return false;
            }
            // Any failure reads as screen on, which selects the shorter poll interval.
            return !pm.isInteractive();
        } catch (Throwable t) {
            return false;
        }
    }

    public static void pulse(Context ctx) {
        pulse(ctx, false);
    }

    /** @param force 为 true 时忽略 45s 冷却 */
    public static void pulse(Context ctx, boolean force) {
        if (ctx == null) {
            return;
        }
        final Context app = ctx.getApplicationContext();
        synchronized (LOCK) {
            try {
                long now = System.currentTimeMillis();
                // e.g. after a pulse at 0 s, a call at 30 s is ignored and one at 45 s proceeds.
                if (!force && lastPulseAtMs > 0 && now - lastPulseAtMs < MIN_PULSE_GAP_MS) {
                    return;
                }
                PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    return;
                }
                // Any previous lock is released first, so at most one screen lock is held.
                if (screenLock != null && screenLock.isHeld()) {
                    try {
                        screenLock.release();
                    } catch (Throwable ignored) {
                    }
                    screenLock = null;
                }
                int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE;
                screenLock = pm.newWakeLock(flags, "mppt:fault_screen");
                screenLock.setReferenceCounted(false);
                // Released automatically after 8 s.
                screenLock.acquire(8_000L);
                // Set only after a successful acquire, so a failed pulse does not start the
                // cooldown.
                lastPulseAtMs = now;
                Log.i(TAG, "screen wake pulsed force=" + force);
            } catch (Throwable t) {
                Log.w(TAG, "pulse failed", t);
            }
        }
    }
}
