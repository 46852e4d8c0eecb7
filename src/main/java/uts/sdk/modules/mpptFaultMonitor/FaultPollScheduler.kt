/*
 * Arms the next poll broadcast to FaultPollReceiver, 15s ahead with the screen on or 20s with it
 * off. Each call sets up to two alarms on separate request codes: an alarm clock and an exact
 * allow-while-idle alarm. A plain exact alarm is tried only when both calls threw. Since the
 * receiver calls scheduleNext after every poll, the alarms form a self-renewing chain. cancel
 * removes both request codes, and scheduleNext does nothing while auth is disabled.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import kotlin.jvm.JvmStatic

/**
 * Alarm-clock cadence.
 * - Screen on: [INTERVAL_MS] (15s).
 * - Screen off: [INTERVAL_SCREEN_OFF_MS] (20s).
 * Arms both [AlarmManager.setAlarmClock] and an exact allow-while-idle alarm;
 * falls back to a plain exact alarm if neither could be set.
 */
object FaultPollScheduler {
  private const val TAG = "FaultPollScheduler"
  /**
   * With FLAG_UPDATE_CURRENT, the same request code and intent give a matching PendingIntent, so a
   * new alarm replaces the earlier one on that code instead of adding another.
   */
  private const val REQ_CLOCK = 96950
  private const val REQ_SHOW = 96951
  private const val REQ_EXACT = 96952
  const val INTERVAL_MS = 15_000L
  const val INTERVAL_SCREEN_OFF_MS = 20_000L

  private fun pi(ctx: Context, req: Int): PendingIntent {
    val intent = Intent(ctx, FaultPollReceiver::class.java).apply {
      action = FaultPollReceiver.ACTION_POLL
    }
    return PendingIntent.getBroadcast(
      ctx,
      req,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /** Tapping the upcoming-alarm indicator only opens the app. */
  private fun showPi(ctx: Context): PendingIntent =
    FaultOpenApp.pendingActivity(ctx, REQ_SHOW)
      ?: PendingIntent.getActivity(
        ctx.applicationContext,
        REQ_SHOW,
        Intent(),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

  /**
   * A failure or a missing PowerManager counts as screen on, which gives the shorter 15s delay.
   */
  private fun isScreenOff(ctx: Context): Boolean = try {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
    pm != null && !pm.isInteractive
  } catch (_: Throwable) { false }

  @JvmStatic
  fun scheduleNext(ctx: Context?) {
    if (ctx == null) return
    val app = ctx.applicationContext
    if (!FaultAuthStore.isEnabled(app)) return
    val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    val screenOff = isScreenOff(app)
    val delayMs = if (screenOff) INTERVAL_SCREEN_OFF_MS else INTERVAL_MS
    // setAlarmClock takes a wall-clock time, while the other alarms use ELAPSED_REALTIME_WAKEUP,
    // so the delay is added to both bases. For example, with the screen off, 20000 ms is added to
    // each.
    val atWall = System.currentTimeMillis() + delayMs
    val atElapsed = SystemClock.elapsedRealtime() + delayMs
    var ok = false
    // Primary: alarm-clock
    try {
      am.setAlarmClock(AlarmManager.AlarmClockInfo(atWall, showPi(app)), pi(app, REQ_CLOCK))
      ok = true
      Log.i(TAG, "scheduled AlarmClock +${delayMs} screenOff=$screenOff")
    } catch (e: Throwable) {
      Log.w(TAG, "setAlarmClock failed", e)
    }
    // Secondary: exact + allow-while-idle
    try {
      am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, pi(app, REQ_EXACT))
      ok = true
      Log.i(TAG, "scheduled exactWhileIdle +${delayMs}")
    } catch (e: Throwable) {
      Log.w(TAG, "setExactAndAllowWhileIdle failed", e)
    }
    // ok is true if either call succeeded, so this fallback runs only when both threw.
    if (!ok) {
      try {
        // This reuses REQ_CLOCK, so cancel() also clears the fallback alarm.
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, pi(app, REQ_CLOCK))
        Log.i(TAG, "scheduled fallback +${delayMs}")
      } catch (e: Throwable) {
        Log.e(TAG, "scheduleNext failed", e)
      }
    }
  }

  /** Ensure the next tick is armed while auth is enabled. */
  @JvmStatic
  fun ensureScheduled(ctx: Context) {
    if (!FaultAuthStore.isEnabled(ctx)) return
    scheduleNext(ctx)
  }

  @JvmStatic
  fun cancel(ctx: Context?) {
    if (ctx == null) return
    val app = ctx.applicationContext
    try {
      val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
      // A PendingIntent built the same way matches the scheduled one, which is what lets
      // AlarmManager cancel it.
      am?.cancel(pi(app, REQ_CLOCK))
      am?.cancel(pi(app, REQ_EXACT))
      Log.i(TAG, "cancelled")
    } catch (e: Throwable) {
      Log.w(TAG, "cancel failed", e)
    }
  }
}
