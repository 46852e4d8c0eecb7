/*
 * Tests the fault monitor's jobs end to end: starting and stopping the monitor, raising and
 * clearing alerts, the permission request, the warn sound, background polling and the notification
 * tap. Each test calls module methods by id and lets runStartedService and settle play the
 * system's part. It then reads the outcome from the shadowed notifications, alarms, vibrator and
 * media player and from the module's stores. alertOn and assertAlertCleared are the shared setup
 * and check for an active alert.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import com.solrivex.controller.R
import io.dcloud.uniappxv.UniAppActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class FaultMonitorJobsTest : FaultHost() {
	/**
	 * Method 3 with true, a count of 2, a title, a body and a final true must return code 1.
	 */
	private fun alertOn() = assertEquals(1, code(3, true, 2, "太阳能控制器", "电池过压", true))

	/**
	 * A cleared alert means an inactive store, no beacon notification and no alarm aimed at
	 * FaultAlarmReceiver.
	 */
	private fun assertAlertCleared() {
		assertFalse(FaultAlarmStore.isActive(app))
		assertNull(shadowOf(nm).getNotification(FaultSoundBeacon.NOTIFY_ID))
		assertEquals(0, alarmsFor(FaultAlarmReceiver::class.java).size)
	}

	@Test fun pluginPresentOnceAppStarted() {
		// Method 0 answers true once the host activity is up and the methods are registered.
		assertEquals(true, call(0))
	}

	@Test fun startPostsMonitorNotificationAndRunsPollService() {
		// Method 1 takes a title and a body, and must return code 1.
		assertEquals(1, code(1, "太阳能控制器", "2 台控制器在线"))
		// Notification 96901 is on the mppt_fault_monitor channel right after start, before the
		// service has run.
		assertEquals("mppt_fault_monitor", shadowOf(nm).getNotification(96901).channelId)
		assertTrue(FaultAuthStore.isEnabled(app))
		assertTrue(FaultPollEngine.isRunning())
		// Method 6 is true here and false after a stop.
		assertEquals(true, call(6))
		// Once the requested service runs, the body is the monitor text and method 12 reports
		// true.
		runStartedService()
		assertEquals("2 台控制器在线", shadowOf(nm).getNotification(ID_MONITOR).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
		assertEquals(true, call(12))
	}

	@Test fun stopFaultMonitorStopsPollingServiceAlarmsAndNotifications() {
		code(1, "太阳能控制器", "设备监控运行中")
		// The service is running before the alert is raised and the monitor is stopped.
		val svc = runStartedService()
		alertOn()
		assertEquals(1, code(2))
		assertEquals(false, call(6))
		// The stop issued another service start. Delivering that intent to the same instance makes
		// the service stop itself, after which method 12 is false.
		runStartedService(svc)
		assertEquals(false, call(12))
		assertTrue(shadowOf(svc.get()).isStoppedBySelf)
		assertFalse(FaultPollEngine.isRunning())
		// After the stop no alarm of any kind remains and no notification is left, the alert's
		// included.
		assertEquals(0, alarms.scheduledAlarms.size)
		assertEquals(0, nm.activeNotifications.size)
	}

	@Test fun updateStateRaisesThenClearsAlert() {
		alertOn()
		val monitor = shadowOf(nm).getNotification(ID_MONITOR)
		// The alert body replaces the monitor text and the notification color becomes COLOR_ALERT.
		assertEquals(listOf<Any>("电池过压", COLOR_ALERT), listOf(monitor.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), monitor.color))
		// The second of the three vibration pulses (420 ms) follows the first after 460 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
		assertEquals(420L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
		assertTrue(FaultAlarmStore.isActive(app))
		// The store keeps the count of 2 that was passed to method 3.
		assertEquals(2, FaultAlarmStore.getCount(app))
		assertNotNull(shadowOf(nm).getNotification(FaultSoundBeacon.NOTIFY_ID))
		assertEquals(1, alarmsFor(FaultAlarmReceiver::class.java).size)
		// Method 3 with false and empty values undoes everything the alert set up.
		assertEquals(1, code(3, false, 0, null, null, false))
		assertAlertCleared()
	}

	@Test fun setThenClearFaultAlert() {
		// Method 4 raises an alert from a title and body alone, and the store keeps the body.
		assertEquals(1, code(4, "太阳能控制器", "负载短路"))
		assertTrue(FaultAlarmStore.isActive(app))
		assertEquals("负载短路", FaultAlarmStore.getBody(app))
		assertEquals(COLOR_ALERT, shadowOf(nm).getNotification(ID_MONITOR).color)
		assertNotNull(shadowOf(nm).getNotification(FaultSoundBeacon.NOTIFY_ID))
		assertEquals(1, alarmsFor(FaultAlarmReceiver::class.java).size)
		// Method 5 clears the alert and puts DEFAULT_BODY back as the monitor text.
		assertEquals(1, code(5))
		assertAlertCleared()
		assertEquals(DEFAULT_BODY, shadowOf(nm).getNotification(ID_MONITOR).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
	}

	@Test fun notificationPermissionGoesThroughHostRequest() {
		// Without the grant, neither 7 nor 8 is true, and these calls leave a POST_NOTIFICATIONS
		// request on the host activity.
		assertEquals(false, call(7))
		assertEquals(false, call(8))
		val req = shadowOf(host.get()).lastRequestedPermission
		assertArrayEquals(arrayOf(POST_NOTIFICATIONS), req.requestedPermissions)
		shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
		// The grant is recorded before the result is delivered, as the system would do it. After
		// that both methods answer true.
		host.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
		assertEquals(true, call(7))
		assertEquals(true, call(8))
	}

	@Test fun pollServiceRegisteredFromManifest() {
		// Method 11 is true because FaultPollService is declared in the manifest.
		assertEquals(true, call(11))
	}

	@Test fun transientWarnPlaysRawWarnSound() {
		val warn = Uri.parse("android.resource://${app.packageName}/${R.raw.warn}")
		// Registers the raw warn resource with the shadow player as 1200 ms long with no
		// preparation delay, so the shadow can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, warn), ShadowMediaPlayer.MediaInfo(1200, 0))
		val players = ArrayList<MediaPlayer>()
		// Records every player as it is created, since the module's player cannot be reached any
		// other way.
		ShadowMediaPlayer.setCreateListener { mp, _ -> players.add(mp) }
		assertEquals(true, call(13))
		// Exactly one created player must have started, and it must be playing the raw warn
		// resource.
		val played = players.map { shadowOf(it) }.single { it.state == ShadowMediaPlayer.State.STARTED }
		assertEquals(DataSource.toDataSource(app, warn), played.dataSource)
	}

	@Test fun stopBackgroundPollStopsPollingAndService() {
		code(1, "太阳能控制器", "设备监控运行中")
		val svc = runStartedService()
		// Method 14 disables polling, stops the engine and removes the FaultPollReceiver alarms.
		// The service stops itself on its next start.
		assertEquals(1, code(14))
		assertFalse(FaultAuthStore.isEnabled(app))
		assertFalse(FaultPollEngine.isRunning())
		assertEquals(0, alarmsFor(FaultPollReceiver::class.java).size)
		runStartedService(svc)
		assertEquals(false, call(12))
		assertTrue(shadowOf(svc.get()).isStoppedBySelf)
	}

	@Test fun alarmTickWhileAlertActiveBeepsAgainAndRearms() {
		alertOn()
		// Cancelled first, so any beacon found afterwards can only come from the alarm tick.
		nm.cancelAll()
		alarms.fireAlarm(alarmsFor(FaultAlarmReceiver::class.java).single())
		settle()
		val beacon = shadowOf(nm).getNotification(FaultSoundBeacon.NOTIFY_ID)
		assertNotNull(beacon.sound)
		val next = alarmsFor(FaultAlarmReceiver::class.java).single()
		// The tick sets the next alarm INTERVAL_MS after the current Robolectric time, which is
		// the clock the instrumented module reads.
		assertEquals(ShadowSystem.currentTimeMillis() + FaultAlarmScheduler.INTERVAL_MS, next.triggerAtTime)
		assertTrue(FaultAlarmStore.isActive(app))
	}

	@Test fun tappingNotificationBringsHostActivityToFront() {
		code(1, "太阳能控制器", "设备监控运行中")
		// Tapping starts FaultBringToFrontActivity, which then starts UniAppActivity with
		// REORDER_TO_FRONT and finishes.
		shadowOf(nm).getNotification(96901).contentIntent.send()
		val trampoline = shadowOf(app).nextStartedActivity
		assertEquals(FaultBringToFrontActivity::class.java.name, trampoline.component?.className)
		// No app tasks are set on the shadow ActivityManager here, so the activity starts the host
		// itself.
		val tap = Robolectric.buildActivity(FaultBringToFrontActivity::class.java, trampoline).setup()
		val next = shadowOf(app).nextStartedActivity
		assertEquals(UniAppActivity::class.java.name, next.component?.className)
		assertTrue(next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
		assertTrue(tap.get().isFinishing)
	}
}
