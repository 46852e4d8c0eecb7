/*
 * Runs a repeating fault poll in a foreground service on a background HandlerThread, for as long
 * as FaultAuthStore reports the feature enabled. Callers use the companion's start and stop, which
 * send ACTION_START or ACTION_STOP intents. onStartCommand then either tears everything down, or
 * enters the foreground with a quiet ongoing notification, takes an untimed partial wake lock and
 * posts pollRunnable. Each tick runs FaultNativePoller.pollAndApply under its own 25-second wake
 * lock, then calls FaultPollScheduler.scheduleNext and reposts itself while the shared volatile
 * running flag is true. stopSelfSafely and onDestroy both quit the thread, clear running and
 * release the service wake lock.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

class FaultPollService : Service() {

	companion object {
		private const val TAG = "FaultPollService"
		private const val CHANNEL = "mppt_fault_monitor"
		private const val NOTIF_ID = 96901
		private const val REQ_OPEN = 96913
		/**
		 * The repost is delayed after a tick's work finishes, so ticks start 15 s plus the poll's
		 * own run time apart.
		 */
		private const val POLL_MS = 15000L
		private const val COLOR_NORMAL = 0xFF1878D4.toInt()
		const val ACTION_START = "uts.sdk.modules.mpptFaultMonitor.POLL_SERVICE_START"
		const val ACTION_STOP = "uts.sdk.modules.mpptFaultMonitor.POLL_SERVICE_STOP"

		@Volatile
		var running: Boolean = false

		@JvmStatic
		fun isRegistered(ctx: Context?): Boolean {
			if (ctx == null) return false
			return try {
				val app = ctx.applicationContext
				val cn = ComponentName(app, FaultPollService::class.java)
				app.packageManager.getServiceInfo(cn, 0)
				true
			} catch (e: Throwable) {
				Log.w(TAG, "isRegistered check failed", e)
				false
			}
		}

		@JvmStatic
		fun start(ctx: Context?) {
			if (ctx == null) return
			val app = ctx.applicationContext
			FaultAppCtx.capture(app)
			if (!isRegistered(app)) {
				Log.e(TAG, "getServiceInfo 未找到，仍尝试 startForegroundService")
			}
			val i = Intent(app, FaultPollService::class.java).apply { action = ACTION_START }
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					app.startForegroundService(i)
				} else {
					app.startService(i)
				}
				Log.i(TAG, "start requested")
			} catch (e: Throwable) {
				Log.e(TAG, "start failed", e)
				try { app.startService(i) } catch (e2: Throwable) { Log.e(TAG, "startService fallback failed", e2) }
			}
		}

		@JvmStatic
		fun stop(ctx: Context?) {
			if (ctx == null) return
			val app = ctx.applicationContext
			val i = Intent(app, FaultPollService::class.java).apply { action = ACTION_STOP }
			try {
				app.startService(i)
			} catch (e: Throwable) {
				Log.w(TAG, "stop failed", e)
			}
		}

		// Intentionally a no-op.
		@JvmStatic
		fun tryRequestIgnoreBatteryOptimizations(_ctx: Context) {
		}
	}

	private val mainHandler = Handler(Looper.getMainLooper())
	private var wakeLock: PowerManager.WakeLock? = null

	private var pollThread: HandlerThread? = null

	private var pollHandler: Handler? = null

	/**
	 * Reuses the thread only when it is alive and has a handler, so repeated start commands don't
	 * spawn extra threads.
	 */
	private fun ensurePollThread() {
		val t = pollThread
		if (t != null && t.isAlive && pollHandler != null) return
		val th = HandlerThread("mppt-fault-fgs-poll")
		th.start()
		pollThread = th
		pollHandler = Handler(th.looper)
	}

	/**
	 * Pending ticks are removed before quitSafely. A tick already running finishes, and with
	 * pollHandler nulled its repost does nothing.
	 */
	private fun stopPollThread() {
		try {
			pollHandler?.removeCallbacks(pollRunnable)
		} catch (_: Throwable) {
		}
		try {
			pollThread?.quitSafely()
		} catch (_: Throwable) {
		}
		pollHandler = null
		pollThread = null
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onCreate() {
		super.onCreate()
		ensureChannel()
	}

	/**
	 * A repeated start reposts the notification, keeps the held wake lock and restarts the loop
	 * with an immediate tick. START_STICKY lets the system recreate the service with a null
	 * intent, which takes the start path.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		when (intent?.action) {
			ACTION_STOP -> {
				stopSelfSafely()
				return START_NOT_STICKY
			}
			else -> {}
		}
		if (!FaultAuthStore.isEnabled(this)) {
			Log.w(TAG, "start ignored: auth not enabled")
			stopSelfSafely()
			return START_NOT_STICKY
		}
		startForegroundCompat(buildMonitorNotification())
		running = true
		acquireServiceWakeLock()
		ensurePollThread()
		pollHandler?.removeCallbacks(pollRunnable)
		pollHandler?.post(pollRunnable)
		Log.i(TAG, "service running (poll off main)")
		return START_STICKY
	}

	/**
	 * Tries in three steps. First a typed startForeground on Q and later: data sync plus media
	 * playback on 14 and later, media playback alone on Q to 13. Then an untyped call. Finally it
	 * only posts the notification under the same id.
	 */
	private fun startForegroundCompat(notification: Notification) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
				} else {
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
				}
				startForeground(NOTIF_ID, notification, type)
			} else {
				startForeground(NOTIF_ID, notification)
			}
		} catch (e: Throwable) {
			Log.e(TAG, "startForeground typed failed, plain", e)
			try {
				startForeground(NOTIF_ID, notification)
			} catch (e2: Throwable) {
				Log.e(TAG, "startForeground plain failed", e2)
				try {
					val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
					nm?.notify(NOTIF_ID, notification)
				} catch (_: Throwable) {
				}
			}
		}
	}

	override fun onDestroy() {
		stopPollThread()
		running = false
		releaseServiceWakeLock()
		super.onDestroy()
	}

	/**
	 * Runs on the poll thread. When auth turns off, the alert is cleared and stopSelfSafely is
	 * handed to the main thread, because it quits the thread this code runs on.
	 */
	private val pollRunnable = object : Runnable {
		override fun run() {
			if (!running) return
			if (!FaultAuthStore.isEnabled(this@FaultPollService)) {
				Log.i(TAG, "auth disabled, stop")
				try { FaultAlertActions.clearAlert(applicationContext) } catch (_: Throwable) { }
				mainHandler.post { stopSelfSafely() }
				return
			}
			// A non-reference-counted lock with a 25 s timeout, so a poll that hangs cannot keep
			// the CPU awake past that. The finally block releases it whether the poll succeeded or
			// threw.
			var pollWl: PowerManager.WakeLock? = null
			try {
				val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
				pollWl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mppt:fault_poll_svc")
				pollWl?.setReferenceCounted(false)
				pollWl?.acquire(25_000L)
				FaultNativePoller.pollAndApply(applicationContext)
			} catch (e: Throwable) {
				Log.e(TAG, "poll tick failed", e)
			} finally {
				try {
					if (pollWl?.isHeld == true) pollWl.release()
				} catch (_: Throwable) {
				}
				try {
					// Runs after every tick, including failed ones.
					FaultPollScheduler.scheduleNext(applicationContext)
				} catch (_: Throwable) {
				}
				// Once a stop clears running, the loop ends here without posting another tick. A tick
				// that a start command queued meanwhile is dropped first, so one loop runs.
				if (running) {
					pollHandler?.removeCallbacks(this)
					pollHandler?.postDelayed(this, POLL_MS)
				}
			}
		}
	}

	/**
	 * Untimed, and held from start until stopSelfSafely or onDestroy. The isHeld check stops a
	 * repeated start from replacing a held lock with a new one.
	 */
	private fun acquireServiceWakeLock() {
		try {
			if (wakeLock?.isHeld == true) return
			val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
			wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mppt:fault_svc")
			wakeLock?.setReferenceCounted(false)
			wakeLock?.acquire()
		} catch (_: Throwable) {
		}
	}

	private fun releaseServiceWakeLock() {
		try {
			if (wakeLock?.isHeld == true) wakeLock?.release()
		} catch (_: Throwable) {
		}
		wakeLock = null
	}

	/**
	 * Used for ACTION_STOP and for both auth-disabled paths. STOP_FOREGROUND_REMOVE also takes the
	 * NOTIF_ID notification off the bar.
	 */
	private fun stopSelfSafely() {
		stopPollThread()
		running = false
		releaseServiceWakeLock()
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				stopForeground(STOP_FOREGROUND_REMOVE)
			} else {
				@Suppress("DEPRECATION")
				stopForeground(true)
			}
		} catch (_: Throwable) { }
		stopSelf()
	}

	/**
	 * Returns early for an existing channel, so the settings below only apply the first time. Low
	 * importance with no sound, lights or vibration keeps the ongoing notification silent.
	 */
	private fun ensureChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
		if (nm.getNotificationChannel(CHANNEL) != null) return
		val ch = NotificationChannel(
			CHANNEL,
			"设备监控",
			NotificationManager.IMPORTANCE_LOW
		).apply {
			description = "常驻状态栏，切后台后继续检测红色故障"
			setShowBadge(false)
			enableLights(false)
			enableVibration(false)
			setSound(null, null)
		}
		nm.createNotificationChannel(ch)
	}

	private fun openAppPi(): PendingIntent? = FaultOpenApp.pendingActivity(this, REQ_OPEN)

	private fun buildMonitorNotification(): Notification {
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder(this, CHANNEL)
		} else {
			@Suppress("DEPRECATION")
			Notification.Builder(this)
		}
		// The module's monitor text, so the service's post under the same id keeps the caller's
		// title and body (the defaults when none was given).
		builder.setContentTitle(resolveTitle())
			.setContentText(resolveBody())
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setColor(COLOR_NORMAL)
		// On O and later, the channel's importance governs instead of this priority.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			@Suppress("DEPRECATION")
			builder.setPriority(Notification.PRIORITY_LOW)
		}
		try {
			// Uses the app's own icon; if that throws, the builder gets no small icon.
			builder.setSmallIcon(applicationInfo.icon)
		} catch (_: Throwable) {
		}
		openAppPi()?.let { builder.setContentIntent(it) }
		return builder.build()
	}

}
