/*
 * Gathers notification and foreground-service calls in one object whose @JvmStatic functions can
 * be called as static methods from Java. FaultPollService, from the fault-monitor module, is the
 * only service type they accept.
 */
package uts.sdk.modules.mpptWifiProvision

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import uts.sdk.modules.mpptFaultMonitor.FaultPollService

/**
 * Each function passes its arguments straight to one platform call; noop and emptyHook have no
 * body.
 */
internal object PlatformApiCalls {
	@JvmStatic
	fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
		return Notification.Builder(context, channelId)
	}

	@JvmStatic
	fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
		return NotificationChannel(id, name, importance)
	}

	@JvmStatic
	fun noop(): Unit {
	}

	/**
	 * flags chooses, for example, whether the notification is removed along with the foreground
	 * state.
	 */
	@JvmStatic
	fun stopForeground(service: FaultPollService, flags: Int): Unit {
		service.stopForeground(flags)
	}

	/**
	 * The three-argument form passes foregroundServiceType along with the notification shown while
	 * the service runs in the foreground.
	 */
	@JvmStatic
	fun startForeground(service: FaultPollService, id: Int, notification: Notification, foregroundServiceType: Int): Unit {
		service.startForeground(id, notification, foregroundServiceType)
	}

	@JvmStatic
	fun emptyHook(): Unit {
	}
}
