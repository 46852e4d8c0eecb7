/*
 * Keeps a single high-importance alarm notification under NOTIFY_ID on its own channel. upsert
 * builds it as ongoing, using the package's raw "warn" sound or else a default ringtone, and
 * either sounds it or updates it silently; beep is upsert with sound. Each post first cancels the
 * other ids in EXTRA_ALERT_IDS, and stop cancels all of them, the beacon included.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

object FaultSoundBeacon {
	private const val TAG = "FaultSoundBeacon"
	/**
	 * The system fixes a channel's sound and vibration once it exists, and ensureChannel returns
	 * early for an existing id. Changing the settings below only takes effect under a new id.
	 */
	private const val CHANNEL_ID = "mppt_fault_beacon_v1"
	const val NOTIFY_ID = 96940
	private const val REQ_OPEN = 96903

	/**
	 * Includes NOTIFY_ID itself, so cancelExtraAlerts also removes the beacon unless told to keep it.
	 */
	private val EXTRA_ALERT_IDS = intArrayOf(
		ID_ALERT,
		96920,
		96921,
		NOTIFY_ID,
	)

	@JvmStatic
	fun ensureChannel(ctx: Context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
		val app = ctx.applicationContext
		val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
		if (nm.getNotificationChannel(CHANNEL_ID) != null) return
		val ch = NotificationChannel(
			CHANNEL_ID,
			"故障闹钟",
			NotificationManager.IMPORTANCE_HIGH
		).apply {
			description = "切到其他 App / 锁屏时仍用通知通道响铃"
			enableLights(true)
			lightColor = Color.RED
			enableVibration(true)
			// Waits 0 ms, vibrates 300 ms, pauses 160 ms, then vibrates 400 ms.
			vibrationPattern = longArrayOf(0, 300, 160, 400)
			lockscreenVisibility = Notification.VISIBILITY_PUBLIC
			// Wrapped so the channel is still created if this setter throws.
			try {
				setBypassDnd(true)
			} catch (_: Throwable) {
			}
			val attrs = AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build()
			// When no sound resolves, setSound is skipped and the channel keeps the system default
			// sound.
			val uri = resolveWarnUri(app)
			if (uri != null) setSound(uri, attrs)
		}
		nm.createNotificationChannel(ch)
		Log.i(TAG, "beacon channel created")
	}

	/**
	 * Looks up res/raw/warn in the app's package by name, where id 0 means absent. Otherwise it
	 * uses the default alarm ringtone, then the default notification ringtone, and returns null if
	 * both are missing or the lookup throws.
	 */
	private fun resolveWarnUri(app: Context): Uri? {
		try {
			val id = app.resources.getIdentifier("warn", "raw", app.packageName)
			if (id != 0) return Uri.parse("android.resource://${app.packageName}/$id")
		} catch (_: Throwable) {
		}
		return try {
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
				?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
		} catch (_: Throwable) {
			null
		}
	}

	@JvmStatic
	fun cancelExtraAlerts(nm: NotificationManager, keepBeacon: Boolean = false) {
		for (id in EXTRA_ALERT_IDS) {
			if (keepBeacon && id == NOTIFY_ID) continue
			try {
				nm.cancel(id)
			} catch (_: Throwable) {
			}
		}
	}

	@JvmStatic
	fun beep(ctx: Context?, title: String?, body: String?) {
		upsert(ctx, title, body, playSound = true)
	}

	@JvmStatic
	fun upsert(ctx: Context?, title: String?, body: String?, playSound: Boolean) {
		if (ctx == null) return
		val app = ctx.applicationContext
		try {
			ensureChannel(app)
			val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
			val open = FaultOpenApp.pendingActivity(app, REQ_OPEN)
			// A null or blank title or body falls back to a default. For example, title null and
			// body "low battery" give the title "⚠ 太阳能控制器" and the body "low battery".
			val t = if (title.isNullOrBlank()) "太阳能控制器" else title
			val b = if (body.isNullOrBlank()) "设备红色报警" else body
			val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification.Builder(app, CHANNEL_ID)
			} else {
				@Suppress("DEPRECATION")
				Notification.Builder(app)
			}
			builder.setContentTitle("⚠ $t")
				.setContentText(b)
				.setContentIntent(open)
				.setAutoCancel(false)
				.setOngoing(true)
				.setOnlyAlertOnce(!playSound)
				.setColor(COLOR_ALERT)
			try {
				builder.setSmallIcon(app.applicationInfo.icon)
			} catch (_: Throwable) {
			}
			try {
				// The full body shows in the expanded view, where the single-line content text
				// would be cut off.
				builder.setStyle(Notification.BigTextStyle().bigText(b))
			} catch (_: Throwable) {
			}
			if (playSound) {
				val uri = resolveWarnUri(app)
				if (uri != null) {
					try {
						@Suppress("DEPRECATION")
						builder.setSound(uri, AudioManager.STREAM_ALARM)
					} catch (_: Throwable) {
					}
				}
				try {
					builder.setVibrate(longArrayOf(0, 300, 160, 400))
				} catch (_: Throwable) {
				}
			} else {
				// The silent path clears the sound and uses one zero-length vibration, so an
				// update below O stays quiet.
				builder.setSound(null)
				builder.setVibrate(longArrayOf(0L))
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				@Suppress("DEPRECATION")
				builder.setPriority(Notification.PRIORITY_MAX)
			}
			// Removes the other alert ids. A sounding post also removes this beacon's previous post,
			// so it posts afresh; a silent one updates it in place, so setOnlyAlertOnce keeps it quiet.
			cancelExtraAlerts(nm, keepBeacon = !playSound)
			nm.notify(NOTIFY_ID, builder.build())
			Log.i(TAG, "beacon upsert sound=$playSound")
		} catch (e: Throwable) {
			Log.e(TAG, "beacon upsert failed", e)
		}
	}

	@JvmStatic
	fun stop(ctx: Context?) {
		if (ctx == null) return
		try {
			val nm = ctx.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
			if (nm != null) {
				cancelExtraAlerts(nm)
			}
		} catch (_: Throwable) {
		}
	}
}
