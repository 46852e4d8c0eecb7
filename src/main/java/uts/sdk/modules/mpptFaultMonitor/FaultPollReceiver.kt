/*
 * Handles the poll alarm broadcast. It ignores other actions, and when auth is disabled it cancels
 * the alarm chain and clears any alert. Otherwise it holds a wakelock while it re-arms keep-alive
 * and polls, and it schedules the next alarm whether or not polling threw.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

/**
 * Fires on POLL_TICK PendingIntents from [ACTION_POLL].
 * Runs FaultNativePoller.pollAndApply again and schedules the next tick (screen-off → ~20s).
 */
class FaultPollReceiver : BroadcastReceiver() {
  companion object {
    const val ACTION_POLL = "uts.sdk.modules.mpptFaultMonitor.POLL_TICK"
    private const val TAG = "FaultPollReceiver"
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    if (context == null) return
    val action = intent?.action
    // A null action still passes, so only a different non-null action is ignored.
    if (action != null && action != ACTION_POLL) return
    val app = context.applicationContext
    FaultAppCtx.capture(app)
    if (!FaultAuthStore.isEnabled(app)) {
      FaultPollScheduler.cancel(app)
      try { FaultAlertActions.clearAlert(app) } catch (_: Throwable) {}
      return
    }
    // The broadcast stays open until pending.finish(), which the finally block reaches even when
    // polling throws.
    val pending = goAsync()
    var wl: PowerManager.WakeLock? = null
    try {
      val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
      if (pm != null) {
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mppt:fault_poll")
        wl.setReferenceCounted(false)
        // The 28s timeout drops the lock if polling hangs. Because the lock is not
        // reference-counted, the single release in finally frees it.
        wl.acquire(28_000L)
      }
      // 先续 Keep-Alive，再轮询；续写失败不影响轮询
      try {
        FaultKeepAlive.rearm(app, true, false)
      } catch (rearmErr: Throwable) {
        Log.w(TAG, "rearm failed", rearmErr)
      }
      FaultNativePoller.pollAndApply(app)
    } catch (e: Throwable) {
      Log.e(TAG, "poll failed", e)
    } finally {
      // Scheduling before finish keeps the chain going after a failed poll. scheduleNext returns
      // early if auth was disabled meanwhile.
      try { FaultPollScheduler.scheduleNext(app) } catch (_: Throwable) {}
      try { if (wl?.isHeld == true) wl.release() } catch (_: Throwable) {}
      try { pending.finish() } catch (_: Throwable) {}
    }
  }
}
