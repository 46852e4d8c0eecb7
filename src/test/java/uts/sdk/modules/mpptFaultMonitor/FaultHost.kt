/*
 * Base class for the fault-monitor tests. Before each test it clears the module's static state,
 * starts a UniAppActivity and registers the module's methods, which tests call by id through
 * UTSBridge. After each test it stops the poll engine and alarm player, destroys every service it
 * built, and settles. The helpers fetch the shadowed notification and alarm managers, wait for the
 * module's worker threads, and run the services the module asked to start.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Starts the host app as a fresh process would and calls the module as the app's JavaScript does.
 * The module is instrumented, so its System.currentTimeMillis() is Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["uts.sdk.modules.mpptFaultMonitor"])
abstract class FaultHost {
	lateinit var host: ActivityController<UniAppActivity>
	/**
	 * Getters fetch the service on each access, so they always use the current test's application.
	 */
	val app: Application get() = RuntimeEnvironment.getApplication()
	val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
	/**
	 * Services built by runStartedService, kept so that stopHost can destroy them.
	 */
	private val services = ArrayList<ServiceController<FaultPollService>>()

	@Before fun startHost() {
		// Module state lives in objects; each test is a new process with no captured context.
		FaultAppCtx::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
		resetFaultNotifierState()
		FaultPollService.running = false
		host = Robolectric.buildActivity(UniAppActivity::class.java).setup()
		UniUTSMethodRegister.registerUTSMethod()
	}

	@After fun stopHost() {
		FaultPollEngine.stop()
		FaultAlarmPlayer.stop()
		// Services are destroyed before settle, so anything their teardown queues on the main
		// looper runs within this test.
		services.forEach { it.destroy() }
		settle()
	}

	fun call(id: Int, vararg args: Any?): Any? = UTSBridge.callUTSMethod("mppt-fault-monitor", id, arrayOf(*args))

	/**
	 * Casts to FaultMonitorResult, so methods that return a Boolean must go through call instead.
	 */
	fun code(id: Int, vararg args: Any?): Int = (call(id, *args) as FaultMonitorResult).code.toInt()

	/** Waits (at most 5 s) until the module's worker threads are idle, then runs the main looper. */
	fun settle() {
		for (i in 0 until 1000) {
			// Only threads whose names start with mppt- and that are RUNNABLE count as busy;
			// blocked, waiting or sleeping ones count as idle. 1000 tries of 5 ms give the 5 s
			// bound, after which it goes on anyway.
			if (Thread.getAllStackTraces().keys.none { it.name.startsWith("mppt-") && it.state == Thread.State.RUNNABLE }) break
			Thread.sleep(5)
		}
		// Runs everything queued on the main looper, including work the module's threads posted to
		// it.
		shadowOf(Looper.getMainLooper()).idle()
	}

	/** Runs the service the last startService/startForegroundService asked for, as the system would. */
	fun runStartedService(svc: ServiceController<FaultPollService>? = null): ServiceController<FaultPollService> {
		// The explicit non-null type makes a missing service start fail here with a
		// NullPointerException.
		val intent: Intent = shadowOf(app).nextStartedService
		// With a controller, the new intent goes to that same service instance. Otherwise a new
		// service is built, created and recorded for teardown.
		val c = svc?.withIntent(intent) ?: Robolectric.buildService(FaultPollService::class.java, intent).create().also { services.add(it) }
		// Always passes flags 0 and startId 1.
		c.startCommand(0, 1)
		settle()
		return c
	}

	/** The alarms whose target is this receiver class. */
	fun alarmsFor(cls: Class<*>) =
		alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == cls.name }
}
