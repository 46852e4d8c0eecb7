/*
 * Handles each periodic tick while a fault alert is active. Each tick beeps through
 * FaultSoundBeacon, layers on FaultAlarmPlayer, and re-arms the next tick, so it forms a
 * self-rescheduling loop with FaultAlarmScheduler. If the store shows no active alert, it cancels
 * the schedule and stops both sound sources. An alert whose last hit is older than STALE_MS is
 * cleared through FaultAlertActions instead of being played. goAsync and a partial wake lock hold
 * the work open until the finally block.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

/**
 * 定时器触发（每 12s）
 */
class FaultAlarmReceiver : BroadcastReceiver() {

	companion object {
		private const val TAG = "FaultAlarmReceiver"
		const val ACTION_TICK = "uts.sdk.modules.mpptFaultMonitor.ALARM_TICK"

		// 单次告警最大运行时长：超过 150 秒自动清除，防止无限响
		private const val STALE_MS = 150_000L
	}

	override fun onReceive(context: Context?, intent: Intent?) {
		if (context == null) return
		val action = intent?.action
		// A null action is let through; only a different, non-null action is ignored.
		if (action != null && action != ACTION_TICK) return

		FaultAppCtx.capture(context)

		if (!FaultAlarmStore.isActive(context)) {
			FaultAlarmScheduler.cancel(context)
			FaultSoundBeacon.stop(context)
			try { FaultAlarmPlayer.stop() } catch (_: Throwable) {}
			return
		}

		// 距上次触发超过 STALE_MS，自动清除
		val lastHitAt = FaultAlarmStore.getLastHitAt(context)
		// A lastHitAt of 0 skips the check. A hit 151000 ms ago exceeds 150000, so the alert is
		// cleared and this path schedules no further tick.
		if (lastHitAt > 0L && System.currentTimeMillis() - lastHitAt > STALE_MS) {
			Log.w(TAG, "alarm stale (${System.currentTimeMillis() - lastHitAt}ms), auto clear")
			try { FaultAlertActions.clearAlert(context) } catch (t: Throwable) { Log.e(TAG, "stale clear failed", t) }
			return
		}

		val pending = goAsync()
		var wl: PowerManager.WakeLock? = null
		try {
			val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
			if (pm != null) {
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mppt:fault_tick")
				// Not reference-counted, so one release frees it. The 20000 ms timeout frees it
				// anyway if release never runs.
				wl?.setReferenceCounted(false)
				wl?.acquire(20_000L)
			}

			Log.i(TAG, "tick beacon+player")

			// 立即蜂鸣一次
			FaultSoundBeacon.beep(context, FaultAlarmStore.getTitle(context), FaultAlarmStore.getBody(context))

			// 叠一层长音 + 振动（失败不致命）
			try { FaultAlarmPlayer.play(context) } catch (t: Throwable) { Log.w(TAG, "player failed", t) }
		} catch (t: Throwable) {
			Log.e(TAG, "tick failed", t)
		} finally {
			// Runs in finally, so a failed beep or player still keeps the tick loop going.
			try { FaultAlarmScheduler.scheduleNext(context) } catch (_: Throwable) {}
			try { if (wl != null && wl.isHeld) wl.release() } catch (_: Throwable) {}
			try { pending.finish() } catch (_: Throwable) {}
		}
	}
}
