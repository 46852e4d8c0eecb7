package uts.sdk.modules.mpptFaultMonitor

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import kotlin.jvm.JvmStatic

/** 心跳引擎：在独立 HandlerThread 上每 15s 轮询一次，并排定下一次闹钟。 */
object FaultPollEngine {
  private const val TAG = "FaultPollEngine"
  /** ~15s。 */
  private const val POLL_MS = 15_000L
  private var thread: HandlerThread? = null
  @Volatile
  private var handler: Handler? = null
  @Volatile
  private var appCtx: Context? = null
  @Volatile
  private var running = false

  @JvmStatic
  fun start(ctx: Context?) {
    if (ctx == null) return
    appCtx = ctx.applicationContext
    if (running && handler != null) {
      Log.i(TAG, "already running")
      return
    }
    running = true
    val t = thread
    // A dead or stopped thread is replaced together with its handler.
    if (t == null || !t.isAlive) {
      val ht = HandlerThread("mppt-fault-engine")
      ht.start()
      thread = ht
      handler = Handler(ht.looper)
    }
    // Clearing first keeps a repeated start from running two tick chains on one handler.
    handler?.removeCallbacks(tick)
    handler?.post(tick)
    Log.i(TAG, "engine started")
  }

  @JvmStatic
  fun stop() {
    running = false
    try { handler?.removeCallbacks(tick) } catch (_: Throwable) {}
    try { thread?.quitSafely() } catch (_: Throwable) {}
    thread = null
    handler = null
    Log.i(TAG, "engine stopped")
  }

  @JvmStatic
  fun isRunning(): Boolean = running

  private val tick = object : Runnable {
    override fun run() {
      // A tick already queued may still run after stop(); this check makes it a no-op.
      if (!running) return
      val ctx = appCtx
      if (ctx == null || !FaultAuthStore.isEnabled(ctx)) {
        Log.i(TAG, "stop: no ctx or auth disabled")
        stop()
        return
      }
      // 本 tick 持有 wakelock（最长 20s），保证轮询期间 CPU 不休眠
      var wl: PowerManager.WakeLock? = null
      try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm != null) {
          wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mppt:fault_engine")
          // Not reference counted, so one release drops the hold; the 20s timeout bounds it if the
          // poll hangs.
          wl.setReferenceCounted(false)
          wl.acquire(20_000L)
        }
        FaultNativePoller.pollAndApply(ctx)
      } catch (e: Throwable) {
        Log.e(TAG, "tick failed", e)
      } finally {
        try { if (wl?.isHeld == true) wl.release() } catch (_: Throwable) {}
        try { FaultPollScheduler.scheduleNext(ctx) } catch (_: Throwable) {}
        // The loop ends once stop() clears running, including a stop made during this tick. A tick
        // re-arms only on its own thread's handler, so one left over from before a stop() and
        // start() adds no second chain to the new thread.
        val h = handler
        if (running && h?.looper == Looper.myLooper()) h?.postDelayed(this, POLL_MS)
      }
    }
  }
}
