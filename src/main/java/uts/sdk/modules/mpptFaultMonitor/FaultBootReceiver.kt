/*
 * Re-arms polling keep-alive on boot, package-replaced, unlock and screen-on broadcasts, but only
 * once FaultAuthStore reports polling enabled. Boot-like actions always run the full
 * FaultKeepAlive.rearm. A screen action while the poll service or engine is running only
 * re-schedules FaultPollScheduler, at most once per 4 seconds, using a timestamp shared in the
 * companion. The work runs inside goAsync, and finish is called in every outcome.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 开机 / 更新安装 / 解锁 / 亮屏时重新拉起轮询保活。
 */
class FaultBootReceiver : BroadcastReceiver() {
  companion object {
    private const val TAG = "FaultBootReceiver"
    /** 亮屏/解锁触发 re-arm 的最小间隔 */
    private const val SCREEN_REARM_DEBOUNCE_MS = 4000L
    @Volatile
    private var lastScreenRearmAt = 0L
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    if (context == null || intent == null) return
    val action = intent.action ?: return
    val bootish = action == Intent.ACTION_BOOT_COMPLETED ||
      action == "android.intent.action.LOCKED_BOOT_COMPLETED" ||
      action == Intent.ACTION_MY_PACKAGE_REPLACED ||
      action == "android.intent.action.QUICKBOOT_POWERON" ||
      action == "com.htc.intent.action.QUICKBOOT_POWERON"
    // 解锁 / 亮屏：补一次 re-arm（带防抖）
    val screenish = action == Intent.ACTION_USER_PRESENT ||
      action == Intent.ACTION_SCREEN_ON
    if (!bootish && !screenish) return
    // 捕获 app ctx；未启用轮询（从未登录）则不处理
    val appCtx = context.applicationContext
    // The context is captured before the enabled check, so FaultAppCtx holds a context even when
    // polling is off.
    FaultAppCtx.capture(appCtx)
    if (!FaultAuthStore.isEnabled(appCtx)) {
      Log.i(TAG, "skip $action: poll not enabled (need login once)")
      return
    }
    // goAsync keeps the broadcast pending until finish is called. The re-arm itself still runs
    // synchronously here.
    val pr = goAsync()
    try {
      // screenish 且已在运行：只轻量 re-arm 调度器，不起服务
      rearmFor(appCtx, action, screenish)
    } catch (e: Throwable) {
      Log.e(TAG, "re-arm failed", e)
    } finally {
      try { pr.finish() } catch (_: Throwable) {}
    }
  }

  private fun rearmFor(appCtx: Context, action: String, screenish: Boolean) {
    if (screenish) {
      val now = System.currentTimeMillis()
      if (FaultPollService.running || FaultPollEngine.isRunning()) {
        // For example, a screen-on at t followed by an unlock at t+1500 is skipped. One at t+4000
        // re-arms again.
        if (now - lastScreenRearmAt < SCREEN_REARM_DEBOUNCE_MS) {
          Log.i(TAG, "skip $action: debounce, already running")
          return
        }
        lastScreenRearmAt = now
        try {
          FaultPollScheduler.ensureScheduled(appCtx)
        } catch (e: Throwable) {
          Log.w(TAG, "ensureScheduled failed", e)
        }
        Log.i(TAG, "light re-arm after $action (already running)")
        return
      }
      // 未运行则走完整 re-arm
      lastScreenRearmAt = now
    }
    Log.i(TAG, "re-arm after $action")
    // Boot-like actions come straight here and neither read nor update the debounce timestamp.
    FaultKeepAlive.rearm(appCtx, true, true)
  }
}
