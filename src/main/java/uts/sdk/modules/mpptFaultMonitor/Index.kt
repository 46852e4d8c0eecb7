/*
 * Exposes top-level functions that start and stop fault polling and keep one ongoing status-bar
 * notification in step with a red-alarm state. Each public entry point first resolves an Android
 * context through appCtx, then returns a FaultMonitorResult or a Boolean instead of throwing. The
 * shared module state (notified, alertActive and the cached title and body) decides the text and
 * icon color each time the monitor notification is rebuilt and posted under ID_MONITOR. Vibration
 * pulses go through a single main-thread handler, so stopFlashLoop also drops any pulses still
 * pending. Alarm sound, persistence and rescheduling are handed to the Fault* helpers.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA

/** 统一返回码：1=成功 */
val CODE_OK: Number = 1

/** 2=失败（原生未就绪 / 异常等） */
val CODE_FAIL: Number = 2

/** 常驻监控通道 ID */
val CHANNEL_MONITOR = "mppt_fault_monitor"

/** 红色报警通道 ID（提升重要度以触发横幅/铃声） */
val CHANNEL_ALERT = "mppt_fault_alert"

/** 常驻监控通知 ID */
val ID_MONITOR = 96901

/** 报警通知 ID */
val ID_ALERT = 96902

/** 打开应用的 PendingIntent requestCode */
val REQUEST_CODE_OPEN_APP = 96903

/** 正常态图标色（蓝色） */
val COLOR_NORMAL = 0xFF1878D4.toInt()

/** 报警态图标色（红色） */
val COLOR_ALERT = 0xFFE53935.toInt()

/** 默认通知标题 */
val DEFAULT_TITLE = "太阳能控制器"

/** 默认通知正文（正常态） */
val DEFAULT_BODY = "设备监控运行中"

/** 报警态默认正文（未传 body 时） */
val ALERT_TITLE = "设备红色报警"

/** 通道名称 */
val CHANNEL_MONITOR_NAME = "设备监控"
val CHANNEL_MONITOR_DESC = "常驻状态栏，红色报警时图标闪红光并响铃震动"
val CHANNEL_ALERT_NAME = "红色报警"
val CHANNEL_ALERT_DESC = "设备红色警告铃声与震动"

val PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

/** 当前是否已启动监控通知 */
var notified = false

/** 当前是否处于红色报警态 */
var alertActive = false

/** 已缓存的标题 */
var monitorTitle = ""

/** 已缓存的正文 */
var monitorBody = ""

fun okResult(): FaultMonitorResult {
	return FaultMonitorResult(CODE_OK, "success")
}

fun failResult(msg: String): FaultMonitorResult {
	return FaultMonitorResult(CODE_FAIL, msg)
}

/**
 * Returns null rather than throwing, so every caller treats a missing manager as a quiet no-op or
 * a false result.
 */
fun notificationService(ctx: Context): NotificationManager? =
	try {
		ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
	} catch (e: Throwable) {
		null
	}

/**
 * Shared by playAlertVibration and stopFlashLoop. Clearing this handler's queue is what cancels
 * pulses that have not fired yet.
 */
var flashHandler: Handler? = null

/**
 * Created lazily on the main looper, so delayed pulses run on the UI thread whichever thread made
 * the call.
 */
fun mainHandler(): Handler {
	if (flashHandler == null) {
		flashHandler = Handler(Looper.getMainLooper())
	}
	return flashHandler!!
}

/** 清除原生内存态（通知标志、报警态、缓存文案）并停止主线程上的延时任务 */
fun resetFaultNotifierState() {
	notified = false
	alertActive = false
	monitorTitle = ""
	monitorBody = ""
	stopFlashLoop()
}

fun isFaultNotifierActive(): Boolean {
	return notified
}

fun setFaultNotifierText(title: String?, body: String?) {
	if (title != null) {
		monitorTitle = title
	}
	if (body != null) {
		monitorBody = body
	}
}

fun ensureChannels(ctx: Context) {
	// Channels exist only from API 26. On older versions the per-notification priority and lights
	// in buildMonitorNotification are used instead.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		val mgr = notificationService(ctx) ?: return
		// Only missing channels are created. An existing channel keeps its first settings, so
		// edits here reach a device only once that channel is absent.
		if (mgr.getNotificationChannel(CHANNEL_MONITOR) == null) {
			val ch = NotificationChannel(
				CHANNEL_MONITOR,
				CHANNEL_MONITOR_NAME,
				NotificationManager.IMPORTANCE_LOW
			)
			ch.description = CHANNEL_MONITOR_DESC
			ch.setShowBadge(false)
			ch.enableLights(false)
			ch.enableVibration(false)
			// A null sound makes the low-importance monitor channel silent, so frequent refreshes
			// never ring.
			ch.setSound(null, null)
			mgr.createNotificationChannel(ch)
		}
		if (mgr.getNotificationChannel(CHANNEL_ALERT) == null) {
			val ch = NotificationChannel(
				CHANNEL_ALERT,
				CHANNEL_ALERT_NAME,
				NotificationManager.IMPORTANCE_HIGH
			)
			ch.description = CHANNEL_ALERT_DESC
			ch.enableLights(true)
			ch.lightColor = Color.RED
			ch.enableVibration(true)
			try {
				val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
				// If no default alarm tone exists, setSound is skipped and the channel keeps its
				// default sound.
				if (uri != null) {
					val attrs = AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build()
					ch.setSound(uri, attrs)
				}
			} catch (e: Throwable) {
				// ignore
			}
			mgr.createNotificationChannel(ch)
		}
	}
}

fun openAppPendingIntent(ctx: Context): PendingIntent? =
	try {
		FaultOpenApp.pendingActivity(ctx, REQUEST_CODE_OPEN_APP)
	} catch (e: Throwable) {
		null
	}

fun resolveTitle(): String =
	if (monitorTitle.isNotEmpty()) monitorTitle else DEFAULT_TITLE

/**
 * Example: with alertActive true and an empty cached body, this returns ALERT_TITLE. With
 * alertActive false it returns DEFAULT_BODY. A non-empty cached body wins in both states.
 */
fun resolveBody(): String {
	if (alertActive) {
		if (monitorBody.isNotEmpty()) {
			return monitorBody
		}
		return ALERT_TITLE
	}
	if (monitorBody.isNotEmpty()) {
		return monitorBody
	}
	return DEFAULT_BODY
}

fun newBuilder(ctx: Context, channel: String): Notification.Builder =
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		Notification.Builder(ctx, channel)
	} else {
		@Suppress("DEPRECATION")
		Notification.Builder(ctx)
	}

fun applyCommon(
	ctx: Context,
	builder: Notification.Builder,
	title: String,
	body: String
) {
	builder.setContentTitle(title)
	builder.setContentText(body)
	try {
		builder.setStyle(Notification.BigTextStyle().bigText(body))
	} catch (e: Throwable) {
		// ignore
	}
	try {
		builder.setSmallIcon(ctx.applicationInfo.icon)
	} catch (e: Throwable) {
		// ignore
	}
	try {
		// If the open-app intent cannot be built, the notification is still posted, only without a
		// tap action.
		val pi = openAppPendingIntent(ctx)
		if (pi != null) {
			builder.setContentIntent(pi)
		}
	} catch (e: Throwable) {
		// ignore
	}
}

/** 构造常驻监控通知（正常色图标；redFlash 时为报警色图标） */
fun buildMonitorNotification(ctx: Context, redFlash: Boolean): Notification {
	val builder = newBuilder(ctx, CHANNEL_MONITOR)
	applyCommon(ctx, builder, resolveTitle(), resolveBody())
	// Ongoing stops the user from swiping it away, and only-alert-once keeps repeated posts under
	// the same ID from alerting again.
	builder.setOngoing(true)
	builder.setOnlyAlertOnce(true)
	builder.setShowWhen(false)
	builder.setColor(if (redFlash) COLOR_ALERT else COLOR_NORMAL)
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		@Suppress("DEPRECATION")
		builder.setPriority(Notification.PRIORITY_LOW)
		if (redFlash) {
			@Suppress("DEPRECATION")
			builder.setLights(Color.RED, 400, 400)
		}
	}
	return builder.build()
}

/** 推送常驻监控通知（走 LOW 通道，不发声） */
fun pushMonitorNotification(ctx: Context, redFlash: Boolean): Boolean {
	try {
		// Returns false without touching notified when no manager is available, so
		// isFaultNotifierActive stays false.
		val mgr = notificationService(ctx) ?: return false
		mgr.notify(ID_MONITOR, buildMonitorNotification(ctx, redFlash))
		notified = true
		return true
	} catch (e: Throwable) {
		return false
	}
}

/** 撤掉报警通知（ID_ALERT） */
fun cancelAlertNotification(ctx: Context) {
	try {
		val mgr = notificationService(ctx)
		if (mgr != null) {
			mgr.cancel(ID_ALERT)
		}
	} catch (e: Throwable) {
		// ignore
	}
}

fun cancelFaultNotifications(ctx: Context) {
	try {
		val mgr = notificationService(ctx)
		if (mgr != null) {
			mgr.cancel(ID_MONITOR)
			mgr.cancel(ID_ALERT)
		}
	} catch (e: Throwable) {
		// ignore
	}
	// These flags are cleared even if cancel threw, because the reset sits outside the try.
	notified = false
	alertActive = false
	stopFlashLoop()
}

@Suppress("DEPRECATION")
fun vibrateOneShot(ctx: Context, ms: Long) {
	try {
		val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
		} else {
			v.vibrate(ms)
		}
	} catch (e: Throwable) {
		// ignore
	}
}

/** 三段震动提示 */
fun playAlertVibration(ctx: Context) {
	// 第一段
	vibrateOneShot(ctx, 280)
	// 第二段：间隔后再振一次
	mainHandler().postDelayed({ vibrateOneShot(ctx, 420) }, 460)
	// 第三段：第三次提醒
	mainHandler().postDelayed({ vibrateOneShot(ctx, 280) }, 1060)
}

fun stopFlashLoop() {
	// Returns early if no pulse was ever posted. A null token removes every callback and message
	// on this handler.
	val h = flashHandler ?: return
	try {
		h.removeCallbacksAndMessages(null)
	} catch (e: Throwable) {
		// ignore
	}
}

/** 开启监控：推送常驻通知并初始化状态栏文案 */
fun startMonitorNotification(ctx: Context, title: String?, body: String?): Boolean {
	return try {
		// On API 26+ the channels have to exist before the first notify, or the notification is
		// not shown.
		ensureChannels(ctx)
		setFaultNotifierText(title, body)
		// Starting always resets to the normal state, drops pending pulses and posts the blue
		// icon.
		alertActive = false
		stopFlashLoop()
		pushMonitorNotification(ctx, false)
	} catch (e: Throwable) {
		false
	}
}

/** 根据 active 更新报警态并刷新常驻通知；切到正常态时清除报警 */
fun updateMonitorNotification(
	ctx: Context,
	active: Boolean,
	count: Number,
	title: String?,
	body: String?,
	playAlarm: Boolean
): Boolean {
	return try {
		ensureChannels(ctx)
		alertActive = active
		// A null title or body keeps the cached value, while an empty string replaces it and makes
		// resolveTitle or resolveBody fall back to the defaults.
		if (title != null) {
			monitorTitle = title
		}
		if (body != null) {
			monitorBody = body
		}
		// The inactive branch tears down scheduling, the beacon, playback and the stored alarm
		// before posting the normal-colored notification. Its return value becomes the result.
		if (!active) {
			stopFlashLoop()
			try {
				FaultAlarmScheduler.cancel(ctx)
			} catch (e: Throwable) {
				// ignore
			}
			try {
				FaultSoundBeacon.stop(ctx)
			} catch (e: Throwable) {
				// ignore
			}
			try {
				FaultAlarmPlayer.stop()
			} catch (e: Throwable) {
				// ignore
			}
			try {
				FaultAlarmStore.clear(ctx)
			} catch (e: Throwable) {
				// ignore
			}
			return pushMonitorNotification(ctx, false)
		}
		// Stopped before this update's vibration pulses are posted, so they are not removed.
		stopFlashLoop()
		// Only when playAlarm is set does this update vibrate, ring and persist the alarm.
		// Otherwise the beacon is updated with false and no vibration runs.
		if (playAlarm) {
			playAlertVibration(ctx)
			cancelAlertNotification(ctx)
			try {
				// The count is rounded before it is stored, so 2.6 is saved as 3.
				FaultAlarmStore.save(ctx, true, Math.round(count), resolveTitle(), resolveBody())
			} catch (e: Throwable) {
				// ignore
			}
			try {
				FaultAlarmStore.touchLastHit(ctx)
			} catch (e: Throwable) {
				// ignore
			}
			try {
				FaultSoundBeacon.beep(ctx, resolveTitle(), resolveBody())
			} catch (e: Throwable) {
				// ignore
			}
			try {
				FaultAlarmPlayer.play(ctx)
			} catch (e: Throwable) {
				// ignore
			}
			try {
				FaultAlarmScheduler.ensureScheduled(ctx)
			} catch (e: Throwable) {
				// ignore
			}
		} else {
			try {
				if (active) {
					FaultSoundBeacon.upsert(ctx, resolveTitle(), resolveBody(), false)
				}
			} catch (e: Throwable) {
				// ignore
			}
		}
		// The active path returns true even if this post fails. Only an exception thrown here
		// gives false.
		pushMonitorNotification(ctx, true)
		true
	} catch (e: Throwable) {
		false
	}
}

/** 强制进入红色报警态：震动、响铃并刷新常驻监控通知 */
fun forceAlertNotification(ctx: Context, body: String?): Boolean {
	return try {
		ensureChannels(ctx)
		// Unlike updateMonitorNotification, an empty body is ignored here, so the cached text is
		// kept.
		if (body != null && body.isNotEmpty()) {
			monitorBody = body
		}
		alertActive = true
		playAlertVibration(ctx)
		cancelAlertNotification(ctx)
		pushMonitorNotification(ctx, true)
		try {
			// A forced alert is always stored with a count of 1.
			FaultAlarmStore.save(ctx, true, 1, resolveTitle(), resolveBody())
		} catch (e: Throwable) {
			// ignore
		}
		try {
			FaultAlarmStore.touchLastHit(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		try {
			FaultSoundBeacon.beep(ctx, resolveTitle(), resolveBody())
		} catch (e: Throwable) {
			// ignore
		}
		try {
			FaultAlarmPlayer.play(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		try {
			FaultAlarmScheduler.ensureScheduled(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		true
	} catch (e: Throwable) {
		false
	}
}

/** 撤掉红色报警 + 图标恢复正常 */
fun clearAlertNotification(ctx: Context) {
	alertActive = false
	// The alert's text goes with it, so the monitor notification shows the running text again.
	monitorBody = ""
	stopFlashLoop()
	try {
		val mgr = notificationService(ctx)
		if (mgr != null) {
			mgr.cancel(ID_ALERT)
		}
	} catch (e: Throwable) {
		// ignore
	}
	// The monitor notification is reposted only if it was already running, so clearing an alert
	// never creates one.
	if (notified) {
		pushMonitorNotification(ctx, false)
	}
	try {
		FaultAlarmScheduler.cancel(ctx)
	} catch (e: Throwable) {
		// ignore
	}
	try {
		FaultSoundBeacon.stop(ctx)
	} catch (e: Throwable) {
		// ignore
	}
	try {
		FaultAlarmPlayer.stop()
	} catch (e: Throwable) {
		// ignore
	}
	try {
		FaultAlarmStore.clear(ctx)
	} catch (e: Throwable) {
		// ignore
	}
}

fun hasNotificationPermission(ctx: Context): Boolean {
	// POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, notifications count
	// as allowed. A failed check counts as denied.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
		return true
	}
	try {
		if (ctx.checkSelfPermission(PERMISSION_POST_NOTIFICATIONS) ==
			PackageManager.PERMISSION_GRANTED
		) {
			return true
		}
	} catch (e: Throwable) {
		// ignore
	}
	return false
}

/**
 * Lookup order: the context already captured by FaultAppCtx, then the UTS app context (which is
 * captured for later calls), then one more read of FaultAppCtx.
 */
fun appCtx(): Context? {
	try {
		FaultAppCtx.get()?.let { return it }
	} catch (e: Throwable) {
		// ignore
	}
	try {
		UTSAndroid.getAppContext()?.let {
			try {
				FaultAppCtx.capture(it)
			} catch (e2: Throwable) {
				// ignore
			}
			return it
		}
	} catch (e: Throwable) {
		// ignore
	}
	return try {
		FaultAppCtx.get()
	} catch (e: Throwable) {
		null
	}
}

fun hasFaultMonitorPlugin(): Boolean {
	// True whenever some context resolves. Nothing else is checked.
	return appCtx() != null
}

fun startFaultMonitor(title: String?, body: String?): FaultMonitorResult {
	val ctx = appCtx() ?: return failResult("no android context")
	return try {
		// The success of polling setup does not decide the result, which depends only on
		// startMonitorNotification. A failed service start is ignored, but an exception from the
		// auth store, engine or scheduler gives a failure result.
		FaultAppCtx.capture(ctx)
		FaultAuthStore.setEnabled(ctx, true)
		FaultPollEngine.start(ctx)
		FaultPollScheduler.ensureScheduled(ctx)
		try {
			FaultPollService.start(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		if (startMonitorNotification(ctx, title, body)) {
			okResult()
		} else {
			failResult("startFaultMonitor failed")
		}
	} catch (e: Throwable) {
		failResult("startFaultMonitor failed")
	}
}

fun stopFaultMonitor(): FaultMonitorResult {
	val ctx = appCtx() ?: return failResult("no android context")
	return try {
		// Alarm output is silenced before polling is disabled and notifications are cancelled.
		try {
			FaultAlarmScheduler.cancel(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		try {
			FaultSoundBeacon.stop(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		try {
			FaultAlarmPlayer.stop()
		} catch (e: Throwable) {
			// ignore
		}
		FaultAuthStore.setEnabled(ctx, false)
		FaultPollEngine.stop()
		FaultPollScheduler.cancel(ctx)
		try {
			FaultPollService.stop(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		cancelFaultNotifications(ctx)
		// This also clears the cached title and body, which cancelFaultNotifications leaves in
		// place.
		resetFaultNotifierState()
		okResult()
	} catch (e: Throwable) {
		failResult("stopFaultMonitor failed")
	}
}

fun updateFaultMonitorState(
	alertActive: Boolean,
	alertCount: Number,
	title: String?,
	body: String?,
	playAlarm: Boolean
): FaultMonitorResult {
	val ctx = appCtx() ?: return failResult("no android context")
	return try {
		if (updateMonitorNotification(ctx, alertActive, alertCount, title, body, playAlarm)) {
			okResult()
		} else {
			failResult("updateFaultMonitorState failed")
		}
	} catch (e: Throwable) {
		failResult("updateFaultMonitorState failed")
	}
}

fun setFaultAlert(title: String?, body: String?): FaultMonitorResult {
	val ctx = appCtx() ?: return failResult("no android context")
	return try {
		// Like the body, an empty title keeps the cached one.
		if (title != null && title.isNotEmpty()) {
			monitorTitle = title
		}
		if (forceAlertNotification(ctx, body)) {
			okResult()
		} else {
			failResult("setFaultAlert failed")
		}
	} catch (e: Throwable) {
		failResult("setFaultAlert failed")
	}
}

fun clearFaultAlert(): FaultMonitorResult {
	val ctx = appCtx() ?: return failResult("no android context")
	return try {
		clearAlertNotification(ctx)
		okResult()
	} catch (e: Throwable) {
		failResult("clearFaultAlert failed")
	}
}

fun isFaultMonitorRunning(): Boolean {
	return isFaultNotifierActive()
}

fun hasFaultNotificationPermission(): Boolean {
	val ctx = appCtx() ?: return false
	return hasNotificationPermission(ctx)
}

fun requestFaultNotificationPermission(): Boolean {
	// Below API 33 no request is needed, so this reports true.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
		return true
	}
	val ctx = appCtx() ?: return false
	if (hasNotificationPermission(ctx)) {
		return true
	}
	try {
		// After a request is issued this always returns false, since the callbacks do nothing with
		// the result. Call hasFaultNotificationPermission later to read the outcome.
		val act = UTSAndroid.getUniActivity() ?: return false
		UTSAndroid.requestSystemPermission(
			act,
			_uA(arrayOf(PERMISSION_POST_NOTIFICATIONS)),
			(callback@ { _allRight: Boolean, _grantedList: UTSArray<String> ->
			}),
			(callback@ { _allRight: Boolean, _deniedList: UTSArray<String> ->
			})
		)
	} catch (e: Throwable) {
		// ignore
	}
	return false
}

fun syncFaultAuth(
	apiHost: String?,
	aspSessionId: String?,
	memberUid: String?,
	memberSession: String?,
	ignoredCsv: String?,
	mutedCsv: String?
): Boolean {
	val ctx = appCtx() ?: return false
	return try {
		// Logged in means a non-empty aspSessionId, or a non-empty memberUid together with a
		// non-empty memberSession. Example: memberUid "u" with a null memberSession and an empty
		// aspSessionId counts as logged out.
		val loggedIn = (aspSessionId != null && aspSessionId.isNotEmpty()) ||
			(memberUid != null && memberUid.isNotEmpty() && memberSession != null && memberSession.isNotEmpty())
		FaultAuthStore.save(
			ctx,
			loggedIn,
			apiHost,
			aspSessionId,
			memberUid,
			memberSession,
			ignoredCsv,
			mutedCsv
		)
		if (loggedIn) {
			FaultPollEngine.start(ctx)
			FaultPollScheduler.ensureScheduled(ctx)
		} else {
			FaultPollEngine.stop()
			FaultPollScheduler.cancel(ctx)
			try {
				FaultPollService.stop(ctx)
			} catch (e: Throwable) {
				// ignore
			}
			// The logged-out path returns here, so the service start below runs only after a
			// login.
			return true
		}
		try {
			FaultPollService.start(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		true
	} catch (e: Throwable) {
		false
	}
}

fun startBackgroundPoll(): FaultMonitorResult {
	val ctx = appCtx() ?: return failResult("no android context")
	return try {
		FaultAuthStore.setEnabled(ctx, true)
		FaultPollEngine.start(ctx)
		FaultPollScheduler.ensureScheduled(ctx)
		try {
			FaultPollService.start(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		// Same setup as startFaultMonitor, but with no notification, followed by a call to
		// pollAndApplyAsync.
		FaultNativePoller.pollAndApplyAsync(ctx)
		okResult()
	} catch (e: Throwable) {
		failResult("startBackgroundPoll failed")
	}
}

fun isFaultPollServiceRegistered(): Boolean {
	val ctx = appCtx() ?: return false
	return try {
		FaultPollService.isRegistered(ctx)
	} catch (e: Throwable) {
		false
	}
}

fun isFaultPollServiceRunning(): Boolean {
	return try {
		// Reads the running flag without a context, so it works even when appCtx would fail.
		FaultPollService.running
	} catch (e: Throwable) {
		false
	}
}

fun playTransientWarn(): Boolean {
	val ctx = appCtx() ?: return false
	return try {
		// Plays the alarm sound without changing alertActive, any notification or the stored
		// alarm.
		FaultAlarmPlayer.play(ctx)
		true
	} catch (e: Throwable) {
		false
	}
}

fun stopBackgroundPoll(): FaultMonitorResult {
	val ctx = appCtx() ?: return failResult("no android context")
	return try {
		// Unlike stopFaultMonitor, this leaves the notifications, alarm playback, beacon, alarm
		// scheduler and cached state untouched.
		FaultAuthStore.setEnabled(ctx, false)
		FaultPollEngine.stop()
		FaultPollScheduler.cancel(ctx)
		try {
			FaultPollService.stop(ctx)
		} catch (e: Throwable) {
			// ignore
		}
		okResult()
	} catch (e: Throwable) {
		failResult("stopBackgroundPoll failed")
	}
}
