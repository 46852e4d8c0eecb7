/*
 * Re-arms background fault polling, but only when monitoring is enabled. It schedules polling,
 * schedules the alarm if the alarm store is active, and starts the in-process poll engine. On
 * request it also starts the foreground service and an immediate async poll. Each step has its own
 * try block, so a failing step is logged and the rest still run.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.Context
import android.util.Log

/**
 * 轻量保活：重新武装轮询调度、闹钟、宿主进程内 [FaultPollEngine] 与可选前台服务。
 */
object FaultKeepAlive {

  private const val TAG = "FaultKeepAlive"

  /**
   * 重新武装轮询。仅在已开启自动监控时生效。
   */
  @JvmStatic
  fun rearm(
    ctx: Context?,
    startForegroundService: Boolean,
    pollNow: Boolean,
  ) {
    if (ctx == null) return
    // Every later step receives the application context rather than the caller's context.
    val app = ctx.applicationContext
    if (!FaultAuthStore.isEnabled(app)) return
    try {
      FaultPollScheduler.ensureScheduled(app)
    } catch (e: Throwable) {
      Log.w(TAG, "schedule poll failed", e)
    }
    try {
      if (FaultAlarmStore.isActive(app)) {
        FaultAlarmScheduler.ensureScheduled(app)
      }
    } catch (e: Throwable) {
      Log.w(TAG, "schedule alarm failed", e)
    }
    try {
      FaultPollEngine.start(app)
    } catch (e: Throwable) {
      Log.w(TAG, "engine start failed", e)
    }
    if (startForegroundService) {
      try {
        FaultPollService.start(app)
      } catch (e: Throwable) {
        Log.w(TAG, "FGS start failed", e)
      }
    }
    if (pollNow) {
      try {
        FaultNativePoller.pollAndApplyAsync(app)
      } catch (e: Throwable) {
        Log.w(TAG, "pollNow failed", e)
      }
    }
    Log.i(TAG, "rearmed fgs=$startForegroundService pollNow=$pollNow")
  }
}
