/*
 * Arms the single broadcast alarm that delivers FaultAlarmReceiver ticks INTERVAL_MS ahead, one at
 * a time. The receiver calls scheduleNext on each tick, so the loop lasts until cancel runs or a
 * tick does not reschedule. scheduleNext tries setAlarmClock, then setExactAndAllowWhileIdle, then
 * setExact, and stops at the first that does not throw. alarmPi builds an equal PendingIntent
 * every time (same component, action and request code), so each new schedule replaces the pending
 * one and cancel matches it.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

object FaultAlarmScheduler {
	private const val TAG = "FaultAlarmScheduler"
	/**
	 * Separate request codes keep the tick broadcast and the alarm-clock show intent as distinct
	 * PendingIntents.
	 */
	private const val REQ = 96911
	private const val REQ_SHOW = 96912
	const val INTERVAL_MS = 12_000L

	private fun alarmPi(ctx: Context): PendingIntent {
		val intent = Intent(ctx, FaultAlarmReceiver::class.java)
		intent.action = FaultAlarmReceiver.ACTION_TICK
		return PendingIntent.getBroadcast(
			ctx,
			REQ,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
	}

	private fun showPi(ctx: Context): PendingIntent {
		// Used only as the show intent of AlarmClockInfo. An activity PendingIntent around an
		// empty Intent is the fallback when FaultOpenApp returns null.
		return FaultOpenApp.pendingActivity(ctx, REQ_SHOW) ?: PendingIntent.getActivity(
			ctx.applicationContext,
			REQ_SHOW,
			Intent(),
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
	}

	@JvmStatic
	fun scheduleNext(ctx: Context?) {
		if (ctx == null) return
		val app = ctx.applicationContext
		val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
		val pi = alarmPi(app)
		// setAlarmClock takes wall-clock time and the fallbacks take elapsed realtime. For
		// example, now 1,000,000 gives 1,012,000 on each clock.
		val triggerWall = System.currentTimeMillis() + INTERVAL_MS
		val triggerElapsed = SystemClock.elapsedRealtime() + INTERVAL_MS

		try {
			// Can throw when exact-alarm permission is not granted, which sends control to the
			// fallbacks below.
			am.setAlarmClock(
				AlarmManager.AlarmClockInfo(triggerWall, showPi(app)),
				pi
			)
			Log.i(TAG, "scheduled AlarmClock +$INTERVAL_MS")
			return
		} catch (t: Throwable) {
			Log.w(TAG, "setAlarmClock failed", t)
		}

		try {
			am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi)
			Log.i(TAG, "scheduled exactWhileIdle +$INTERVAL_MS")
			return
		} catch (t: Throwable) {
			Log.w(TAG, "setExactAndAllowWhileIdle failed", t)
		}

		try {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerElapsed, pi)
			Log.i(TAG, "scheduled fallback +$INTERVAL_MS")
		} catch (t: Throwable) {
			Log.e(TAG, "scheduleNext failed", t)
		}
	}

	@JvmStatic
	fun ensureScheduled(ctx: Context?) {
		if (ctx == null) return
		// Does nothing unless the store reports an active alert, so a stopped alert is never
		// re-armed from here.
		if (!FaultAlarmStore.isActive(ctx)) return
		scheduleNext(ctx)
	}

	@JvmStatic
	fun cancel(ctx: Context?) {
		if (ctx == null) return
		val app = ctx.applicationContext
		try {
			val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
			// Finds the scheduled alarm through the equal PendingIntent that alarmPi rebuilds.
			am?.cancel(alarmPi(app))
			Log.i(TAG, "cancelled")
		} catch (t: Throwable) {
			Log.w(TAG, "cancel failed", t)
		}
	}
}
