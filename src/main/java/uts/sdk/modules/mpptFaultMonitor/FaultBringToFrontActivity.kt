/*
 * Brings the app's existing task to the foreground from outside the UI. If no task can be moved,
 * it starts the app's launch intent instead. It then finishes itself at once with no transition
 * animation, and any failure is logged rather than thrown.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.Activity
import android.os.Bundle
import android.util.Log

class FaultBringToFrontActivity : Activity() {
  companion object {
    private const val TAG = "FaultBringToFront"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      FaultAppCtx.capture(applicationContext)
      if (!FaultOpenApp.moveTaskToFront(this)) {
        val startIntent = FaultOpenApp.launchIntent(this)
        if (startIntent != null) {
          startActivity(startIntent)
          Log.i(TAG, "fallback startActivity UniApp")
        } else {
          Log.w(TAG, "no launch intent")
        }
      }
    } catch (e: Throwable) {
      Log.e(TAG, "bring to front failed", e)
    }
    // Finishing runs even after a caught failure, so this trampoline does not linger on screen.
    finish()
    try { overridePendingTransition(0, 0) } catch (_: Throwable) {}
  }
}
