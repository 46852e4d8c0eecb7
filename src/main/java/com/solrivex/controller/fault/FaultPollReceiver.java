package com.solrivex.controller.fault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * 定时轮询广播：持唤醒锁执行一次异常检测，并安排下一次轮询。
 */
public class FaultPollReceiver extends BroadcastReceiver {

    public static final String ACTION_POLL = "com.solrivex.controller.fault.POLL_TICK";
    private static final String TAG = "FaultPollReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        // A null intent or action is treated as a poll tick, and any other action is ignored.
        if (intent != null && intent.getAction() != null && !ACTION_POLL.equals(intent.getAction())) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        if (!FaultAuthStore.isEnabled(ctx)) {
            // Disabling stops the chain by cancelling the pending alarm and not rescheduling.
            FaultPollScheduler.cancel(ctx);
            return;
        }
        final PendingResult pr = goAsync();
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mppt:fault_poll");
                // Not reference counted, so one release ends it. The 28 s timeout releases it
                // anyway if that release is missed.
                wl.setReferenceCounted(false);
                wl.acquire(28_000L);
            }
            FaultNativePoller.pollAndApply(ctx);
        } catch (Throwable t) {
            Log.e(TAG, "poll failed", t);
        } finally {
            try {
                // Rescheduled in finally so a failed poll does not break the chain, since each
                // tick arms the next one.
                FaultPollScheduler.scheduleNext(ctx);
            } catch (Throwable ignored) {
            }
            try {
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            } catch (Throwable ignored) {
            }
            try {
                // Last step, after the next alarm is set and the wake lock released.
                pr.finish();
            } catch (Throwable ignored) {
            }
        }
    }
}
