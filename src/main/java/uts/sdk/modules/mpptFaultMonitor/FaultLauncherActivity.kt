/*
 * Captures the application context, then moves the existing task forward or cold-starts the launch
 * intent. It logs which path ran and finishes immediately, so it is never a visible screen itself.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.Activity
import android.os.Bundle
import android.util.Log

/**
 * 透明跳板 Activity：用于从原生 Service / 前台服务弹窗回到 App。
 */
class FaultLauncherActivity : Activity() {
  companion object {
    private const val TAG = "FaultLauncher"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      FaultAppCtx.capture(applicationContext)
      if (!FaultOpenApp.moveTaskToFront(this)) {
        // 兜底：直接启动 UniApp 入口
        val startIntent = FaultOpenApp.launchIntent(this)
        if (startIntent != null) {
          startActivity(startIntent)
          Log.i(TAG, "cold start UniAppActivity")
        } else {
          Log.w(TAG, "no UniApp launch intent")
        }
      } else {
        Log.i(TAG, "moved existing task to front")
      }
    } catch (e: Throwable) {
      Log.e(TAG, "launcher bring to front failed", e)
    }
    finish()
    // Passing 0 for both animations removes the exit transition. Errors from it are ignored
    // because the activity is already finishing.
    try { overridePendingTransition(0, 0) } catch (_: Throwable) {}
  }
}
