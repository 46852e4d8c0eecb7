/*
 * Gives each Robolectric test a host app that starts like a new process. freshProcess clears the
 * fault classes' statics, reopens the poll throttle and only then builds the host activity. Tests
 * call the bridge, pass each queued service intent to one shared FaultMonitorForegroundService
 * through deliver, and inspect alarms, notifications and views through the helpers.
 */
package com.solrivex.controller.fault

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.dcloud.uniappxv.UniAppActivity
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host app as a fresh process; the app's JavaScript calls FaultMonitorBridge with the application context. */
open class FaultBridgeHost {
	val app: Application get() = RuntimeEnvironment.getApplication()
	val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
	lateinit var host: UniAppActivity
	/**
	 * Null until the first deliver. After that, every intent goes to this same instance, so a
	 * later stop reaches the service that a start created.
	 */
	var svc: ServiceController<FaultMonitorForegroundService>? = null

	@Before fun freshProcess() {
		// Statics outlive a test in this JVM; a new test is a new process.
		FaultMonitorForegroundService.running = false
		FaultAlertPresenter.resetThrottle()
		setStatic(FaultMonitorBridge::class.java, "clearGraceUntilMs", 0L)
		setStatic(FaultAlertOverlay::class.java, "shown", null)
		setStatic(FaultNativePoller::class.java, "lastArmedSig", "")
		setStatic(FaultNativePoller::class.java, "clearConfirmStreak", 0)
		allowNextPoll()
		// The activity is built only after the resets, so anything it does at start sees cleared
		// statics.
		host = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
	}

	/**
	 * Looks the field up by its declared name. A renamed field makes getDeclaredField throw
	 * NoSuchFieldException, so a reset cannot be skipped silently.
	 */
	fun setStatic(cls: Class<*>, name: String, v: Any?) = cls.getDeclaredField(name).apply { isAccessible = true }.set(null, v)

	fun getStatic(cls: Class<*>, name: String): Any? = cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

	/** The poller drops calls within 6 s of the last one. */
	fun allowNextPoll() = setStatic(FaultNativePoller::class.java, "lastPollAtMs", 0L)

	/** Hands the bridge's next service intent to the service, as the system would. */
	fun deliver(): Intent {
		// Taking the intent removes it from the queue, so each deliver consumes exactly one start
		// request.
		val i = shadowOf(app).nextStartedService
		val s = svc ?: Robolectric.buildService(FaultMonitorForegroundService::class.java, i).create()
		svc = s.withIntent(i).startCommand(0, 1)
		return i
	}

	/**
	 * Matches by the target class name of the PendingIntent's saved intent, so poll alarms and
	 * alert alarms are counted apart.
	 */
	fun alarmsFor(cls: Class<*>) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == cls.name }

	/**
	 * The cast throws when no Button has exactly this text.
	 */
	fun button(a: Activity, text: String): Button = find(a.window.decorView) { it is Button && it.text == text } as Button

	/**
	 * Searches depth-first in pre-order and returns the first view that matches, the root
	 * included.
	 */
	private fun find(v: View, p: (View) -> Boolean): View? {
		if (p(v)) return v
		if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), p)?.let { return it }
		return null
	}
}
