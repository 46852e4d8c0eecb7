package uts.sdk.modules.mpptWifiProvision

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import uts.sdk.modules.mpptFaultMonitor.FaultPollService

/**
 * Each m overload passes its arguments straight to one platform call. Overloads are told apart
 * only by parameter types, so a new one must not repeat an existing signature.
 */
internal object `IndexKt$$ExternalSyntheticApiModelOutline0` {
	@JvmStatic
	fun m(context: Context, channelId: String): Notification.Builder {
		return Notification.Builder(context, channelId)
	}

	@JvmStatic
	fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
		return NotificationChannel(id, name, importance)
	}

	@JvmStatic
	fun m(): Unit {
	}

	@JvmStatic
	fun m(service: FaultPollService, flags: Int): Unit {
		service.stopForeground(flags)
	}

	@JvmStatic
	fun m(service: FaultPollService, id: Int, notification: Notification, foregroundServiceType: Int): Unit {
		service.startForeground(id, notification, foregroundServiceType)
	}

	@JvmStatic
	fun `m$1`(): Unit {
	}
}
