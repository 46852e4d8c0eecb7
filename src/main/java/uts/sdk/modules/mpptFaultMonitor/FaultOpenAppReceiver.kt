/*
 * Takes an open-app broadcast, either with no action or with FaultOpenApp.ACTION_OPEN, and passes
 * it to FaultOpenApp.openFromNotification.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 接收打开 App 的广播（ACTION_OPEN 或无 action），交给 FaultOpenApp 拉起宿主。
 */
class FaultOpenAppReceiver : BroadcastReceiver() {
  companion object {
    private const val TAG = "FaultOpenAppReceiver"
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    if (context == null) return
    val action = intent?.action
    // A broadcast with a null action is accepted. Any other action is ignored.
    if (action != null && action != FaultOpenApp.ACTION_OPEN) return
    Log.i(TAG, "open app from notification/alarm icon")
    try {
      FaultOpenApp.openFromNotification(context)
    } catch (e: Throwable) {
      Log.e(TAG, "open failed", e)
    }
  }
}
