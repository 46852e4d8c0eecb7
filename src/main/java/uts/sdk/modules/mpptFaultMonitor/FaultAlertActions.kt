/*
 * Runs the red-alarm lifecycle on top of FaultAlarmStore and two notification channels. setAlert
 * records the alarm and reposts the silent monitor notification. It then vibrates and starts the
 * sound beacon, the player and the alarm scheduler, each in its own try so that one failure does
 * not stop the rest. updateQuiet refreshes the stored text and the beacon without new sound.
 * clearAlert stops everything and opens a 10-second window in which setAlert and updateQuiet do
 * nothing. Channels are created lazily before any notification is posted.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * 故障报警通知渠道：
 * - `mppt_fault_monitor`：常驻「设备监控运行中」，静默
 * - `mppt_fault_alert`：红色报警，IMPORTANCE_HIGH，响铃 + 震动
 */
object FaultAlertActions {
  private const val TAG = "FaultAlertActions"
  private const val CHANNEL_MONITOR = "mppt_fault_monitor"
  private const val CHANNEL_ALERT = "mppt_fault_alert"
  private const val ID_MONITOR = 96901
  private const val ID_ALERT = 96902
  private const val COLOR_ALERT = 0xFFE53935.toInt()
  private const val COLOR_NORMAL = 0xFF1878D4.toInt()

  /** 清除报警后的短时间内（10s）忽略新的报警 */
  @Volatile
  private var clearGraceUntilMs: Long = 0L

  /**
   * For example, if clearAlert runs at t ms, the grace lasts until t+10000. A setAlert at t+9999
   * is skipped, and one at t+10000 goes through.
   */
  private fun inClearGrace(): Boolean = System.currentTimeMillis() < clearGraceUntilMs

  /**
   * A failed lookup yields null instead of throwing, and callers then return early.
   */
  private fun nm(ctx: Context): NotificationManager? =
    runCatching { ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager }.getOrNull()

  private fun ensureChannels(ctx: Context) {
    // Notification channels exist only from API 26 onward. Older releases rely on builder priority
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = nm(ctx) ?: return
    // A channel that already exists is left untouched. Android ignores most later changes to a
    // channel's importance, sound and vibration, so edits here only reach devices where the
    // channel has not been created yet.
    if (mgr.getNotificationChannel(CHANNEL_MONITOR) == null) {
      val ch = NotificationChannel(
        CHANNEL_MONITOR,
        "设备监控",
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = "常驻状态栏，红色报警时图标闪红光并响铃震动"
        setShowBadge(false)
        enableLights(false)
        enableVibration(false)
        setSound(null, null)
      }
      mgr.createNotificationChannel(ch)
    }
    if (mgr.getNotificationChannel(CHANNEL_ALERT) == null) {
      val ch = NotificationChannel(
        CHANNEL_ALERT,
        "红色报警",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "设备红色警告铃声与震动"
        enableLights(true)
        lightColor = Color.RED
        enableVibration(true)
        // getDefaultUri can return null when no alarm tone is set. In that case setSound is never
        // called, and any exception while building the sound is swallowed so the channel is still
        // created.
        try {
          val snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
          if (snd != null) {
            setSound(
              snd,
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            )
          }
        } catch (e: Throwable) {
        }
      }
      mgr.createNotificationChannel(ch)
    }
  }

  // 通知点击：打开 App
  private val REQUEST_CODE_OPEN_APP = 96903
  /**
   * This may return null, and the notifications are then posted without a tap action.
   */
  private fun openAppPi(ctx: Context): PendingIntent? {
    return FaultOpenApp.pendingActivity(ctx, REQUEST_CODE_OPEN_APP)
  }

  /**
   * The channel id is used only on O and later. Below that, the builder has no channel.
   */
  private fun newBuilder(ctx: Context, channelId: String): Notification.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(ctx, channelId)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(ctx)
    }

  /**
   * Gives one 280 ms pulse at default amplitude. A missing vibrator or any exception ends the call
   * silently.
   */
  private fun vibrateAlert(ctx: Context) {
    runCatching {
      val vm = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return@runCatching
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vm.vibrate(VibrationEffect.createOneShot(280L, VibrationEffect.DEFAULT_AMPLITUDE))
      } else {
        @Suppress("DEPRECATION")
        vm.vibrate(280L)
      }
    }
  }

  /** 常驻监控通知（固定 ID 覆盖），并取消报警通知 */
  private fun postMonitorRunning(app: Context, mgr: NotificationManager) {
    // Posting under the fixed ID_MONITOR replaces the existing entry instead of stacking a new
    // one. setOnlyAlertOnce keeps repeated reposts from sounding again.
    val b = newBuilder(app, CHANNEL_MONITOR).apply {
      setContentTitle("太阳能控制器")
      setContentText("设备监控运行中")
      setOngoing(true)
      setOnlyAlertOnce(true)
      setShowWhen(false)
      setColor(COLOR_NORMAL)
      runCatching { setSmallIcon(app.applicationInfo.icon) }
      openAppPi(app)?.let { setContentIntent(it) }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        setPriority(Notification.PRIORITY_LOW)
      }
    }
    mgr.notify(ID_MONITOR, b.build())
    // Cancelling ID_ALERT removes any alert-channel notification, leaving only the monitor entry.
    runCatching { mgr.cancel(ID_ALERT) }
  }

  /** 触发红色报警 */
  @JvmStatic
  fun setAlert(ctx: Context?, body: String?) {
    if (ctx == null) return
    if (inClearGrace()) {
      Log.i(TAG, "setAlert skipped: clear grace")
      return
    }
    val app = ctx.applicationContext
    val t = "太阳能控制器"
    // A null or blank body falls back to the default text. Any other body is trimmed, so "
    // over-voltage " becomes "over-voltage".
    val b = body?.takeIf { it.isNotBlank() }?.trim() ?: "设备红色报警"
    // State is saved before any notification work. The alarm is therefore recorded even if the
    // later steps fail or return early.
    FaultAlarmStore.save(app, true, 1, t, b)
    FaultAlarmStore.touchLastHit(app)
    try {
      ensureChannels(app)
      // Without a NotificationManager this returns before vibration, beacon, player and
      // scheduling, although the stored state is already active.
      val mgr = nm(app) ?: return

      // 监控通知转为「运行中」静默态
      postMonitorRunning(app, mgr)

      vibrateAlert(app)
      // 1️⃣ beacon 发声
      try {
        // Each sound or scheduling step has its own try, so a failing beacon does not prevent
        // playback or scheduling.
        FaultSoundBeacon.beep(app, t, b)
      } catch (e: Throwable) {
        Log.w(TAG, "beacon failed", e)
      }
      // 2️⃣ 播放器
      try {
        FaultAlarmPlayer.play(app)
      } catch (e: Throwable) {
        Log.w(TAG, "player failed", e)
      }
      // 3️⃣ 报警闹钟调度
      try {
        FaultAlarmScheduler.ensureScheduled(app)
      } catch (e: Throwable) {
        Log.w(TAG, "alarm schedule failed", e)
      }
      Log.i(TAG, "setAlert ok body=$b")
    } catch (e: Throwable) {
      Log.e(TAG, "setAlert failed", e)
    }
  }

  /** 红灯期间更新正文，不重复响铃 */
  @JvmStatic
  fun updateQuiet(ctx: Context?, title: String?, body: String?, count: Int) {
    if (ctx == null) return
    if (inClearGrace()) return
    val app = ctx.applicationContext
    val t = title?.takeIf { it.isNotBlank() } ?: "太阳能控制器"
    val b = body?.takeIf { it.isNotBlank() } ?: "设备红色报警"
    // count is passed through unchanged, and the store clamps negative values to 0.
    FaultAlarmStore.save(app, true, count, t, b)
    FaultAlarmStore.touchLastHit(app)
    try {
      ensureChannels(app)
      val mgr = nm(app) ?: return
      postMonitorRunning(app, mgr)
      // beacon 更新内容，不追加发声
      FaultSoundBeacon.upsert(app, t, b, false)
    } catch (e: Throwable) {
      Log.e(TAG, "updateQuiet failed", e)
    }
  }

  /** 解除红色报警，恢复常驻监控通知 */
  @JvmStatic
  fun clearAlert(ctx: Context?) {
    if (ctx == null) return
    val app = ctx.applicationContext
    val wasActive = FaultAlarmStore.isActive(app)
    Log.i(TAG, "clearAlert wasActive=$wasActive")
    // The grace window opens only if an alarm was active. Clearing an idle state therefore never
    // suppresses the next real alarm.
    if (wasActive) clearGraceUntilMs = System.currentTimeMillis() + 10_000L
    // The store is reset before the sound sources are stopped. Each stop is wrapped, so a throwing
    // stop does not skip the rest.
    FaultAlarmStore.clear(app)
    try { FaultAlarmScheduler.cancel(app) } catch (e: Throwable) {}
    try { FaultSoundBeacon.stop(app) } catch (e: Throwable) {}
    try { FaultAlarmPlayer.stop() } catch (e: Throwable) {}
    try {
      ensureChannels(app)
      val mgr = nm(app) ?: return
      // This reposts the same monitor content that postMonitorRunning builds, but without the
      // pre-O low priority setting.
      mgr.cancel(ID_ALERT)
      val b = newBuilder(app, CHANNEL_MONITOR).apply {
        setContentTitle("太阳能控制器")
        setContentText("设备监控运行中")
        setOngoing(true)
        setOnlyAlertOnce(true)
        setShowWhen(false)
        setColor(COLOR_NORMAL)
        runCatching { setSmallIcon(app.applicationInfo.icon) }
        openAppPi(app)?.let { setContentIntent(it) }
      }
      mgr.notify(ID_MONITOR, b.build())
    } catch (e: Throwable) {
      Log.e(TAG, "clearAlert failed", e)
    }
  }
}
