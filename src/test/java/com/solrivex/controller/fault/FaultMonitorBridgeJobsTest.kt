/*
 * Drives FaultMonitorBridge end to end, the way the app's JavaScript does. Each test calls bridge
 * methods with the application context and hands the queued service intents on with deliver. It
 * then checks the foreground service, notifications, AlarmManager entries, media players and
 * overlay windows that result. The background-poll test points the bridge at a DeviceCloudServer
 * that reads a temp JSON file, so rewriting the file changes what the next poll sees. The last two
 * tests walk the permission and popup activities through their buttons and the activities each one
 * starts.
 */
package com.solrivex.controller.fault

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlertDialog
import android.app.Notification
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import com.solrivex.controller.R
import devicecloud.DeviceCloudServer
import io.dcloud.PandoraEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.mpptFaultMonitor.FaultAlarmReceiver
import uts.sdk.modules.mpptFaultMonitor.FaultAlarmStore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FaultMonitorBridgeJobsTest : FaultBridgeHost() {
	@get:Rule val tmp = TemporaryFolder()

	/**
	 * Only windows of type TYPE_APPLICATION_OVERLAY are counted, so other windows added through
	 * the window manager leave the size unchanged.
	 */
	private val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
		.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

	private fun click(which: Int) {
		// Idling the main looper lets whatever the click posted run before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
		ShadowLooper.idleMainLooper()
	}

	@Test fun startRunsForegroundMonitorAndStopEndsIt() {
		// A non-empty token enables monitoring and schedules a poll alarm, which is why exactly
		// one FaultPollReceiver alarm is expected after start.
		FaultMonitorBridge.syncAuth(app, "acc", "tok", "http://127.0.0.1:9/", "", "", "")
		FaultMonitorBridge.start(app, "Solar Controller", "Device monitoring active")
		deliver()
		val fg = shadowOf(svc!!.get())
		assertEquals(96901, fg.lastForegroundNotificationId)
		assertEquals(R.drawable.ic_fault_monitor_logo, fg.lastForegroundNotification.smallIcon.resId)
		assertEquals(app.getString(R.string.fault_monitor_channel_name), nm.getNotificationChannel(fg.lastForegroundNotification.channelId).name)
		assertEquals(1, alarmsFor(FaultPollReceiver::class.java).size)
		// Stop undoes both start and syncAuth. The service stops itself and leaves the foreground,
		// running goes false, auth is disabled and the poll alarm is cancelled.
		FaultMonitorBridge.stop(app)
		deliver()
		assertTrue(fg.isStoppedBySelf && fg.isForegroundStopped)
		assertFalse(FaultMonitorForegroundService.running)
		assertFalse(FaultAuthStore.isEnabled(app))
		assertEquals(0, alarmsFor(FaultPollReceiver::class.java).size)
	}

	@Test fun syncAuthStoresSessionAndLanguageAndEmptyTokenStopsPolling() {
		FaultMonitorBridge.syncAuth(app, "acc", "tok", "http://cloud.test:8080", "SN-DEV", "SN-ST", "pk", "zh")
		// The stored host gains a trailing slash.
		assertEquals("http://cloud.test:8080/", FaultAuthStore.getApiHost(app))
		assertEquals("tok", FaultAuthStore.getAspSessionId(app))
		// Passing a device serial, a station serial and a key through syncAuth marks none of them
		// as ignored or muted.
		assertFalse(FaultAuthStore.isIgnored(app, "SN-ST") || FaultAuthStore.isMuted(app, "pk"))
		assertEquals("太阳能控制器", FaultI18n.t(app, FaultI18n.APP_NAME))
		assertEquals(1, alarmsFor(FaultPollReceiver::class.java).size)
		// A whitespace-only token counts as empty: it disables monitoring and cancels the poll
		// alarm. The trailing "en" switches texts back to English.
		FaultMonitorBridge.syncAuth(app, "acc", "  ", "http://cloud.test:8080", "", "", "", "en")
		assertFalse(FaultAuthStore.isEnabled(app))
		assertEquals(0, alarmsFor(FaultPollReceiver::class.java).size)
		assertEquals("Solar Controller", FaultI18n.t(app, FaultI18n.APP_NAME))
	}

	@Test fun alertArmsSoundChainAndOverlayAndClearTearsAllDown() {
		ShadowSettings.setCanDrawOverlays(true)
		val warn = Uri.parse("android.resource://${app.packageName}/${R.raw.warn}")
		// Registers the warn sound as a 1200 ms clip with no preparation delay, so a player built
		// from it can start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, warn), ShadowMediaPlayer.MediaInfo(1200, 0))
		val players = ArrayList<MediaPlayer>()
		ShadowMediaPlayer.setCreateListener { mp, _ -> players.add(mp) }
		// The arguments are: alert active, count 2, title, body, play alarm.
		FaultMonitorBridge.update(app, true, 2, "Solar Controller", "Load short circuit", true)
		deliver()
		assertTrue(FaultAlarmStore.isActive(app))
		assertEquals(2, FaultAlarmStore.getCount(app))
		// Notification 96940 is the beacon, and its channel carries the warn sound. 96901 is the
		// foreground notification, whose title gains a warning sign.
		val beacon = shadowOf(nm).getNotification(96940)
		assertEquals(warn, nm.getNotificationChannel(beacon.channelId).sound)
		assertTrue(shadowOf(nm).getNotification(96901).extras.getString(Notification.EXTRA_TITLE)!!.startsWith("⚠"))
		assertEquals(1, alarmsFor(FaultAlarmReceiver::class.java).size)
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
		// The overlay is posted with a delay, so it appears only after the main looper has run for
		// two seconds, not during deliver.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
		assertEquals(1, overlays.size)
		// clearAlert removes every part of the alert at once, then queues a service intent with
		// alertActive false.
		FaultMonitorBridge.clearAlert(app)
		assertFalse(FaultAlarmStore.isActive(app))
		assertNull(shadowOf(nm).getNotification(96940))
		assertEquals(0, overlays.size)
		assertEquals(0, alarmsFor(FaultAlarmReceiver::class.java).size)
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
		assertFalse(deliver().getBooleanExtra("alertActive", true))
		// Right after a real clear, the bridge drops new alerts for a grace period, so no intent
		// is queued.
		FaultMonitorBridge.setAlert(app, "Load short circuit")
		assertNull(shadowOf(app).nextStartedService)
	}

	@Test fun stopWithinTheOverlayDelayLeavesNoOverlay() {
		ShadowSettings.setCanDrawOverlays(true)
		FaultMonitorBridge.update(app, true, 1, "Solar Controller", "Load short circuit", true)
		deliver()
		// The stop is delivered before the overlay delay has passed, and three seconds later no
		// overlay may remain.
		FaultMonitorBridge.stop(app)
		deliver()
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
		assertEquals(0, overlays.size)
	}

	@Test fun backgroundPollRaisesAlertFromCloudAndTickClearsAndRearms() {
		val devices = tmp.newFile("devices.json")
		// PVS State 1 is what this poll turns into an alert; BAT and LOD at 0 add nothing.
		devices.writeText("""[{"SN":"A1","PVS":{"State":1},"BAT":{"State":0},"LOD":{"State":0}}]""")
		val cloud = DeviceCloudServer(devices.toPath())
		val port = cloud.start()
		try {
			FaultMonitorBridge.syncAuth(app, "acc", "sid-1", "http://127.0.0.1:$port", "", "", "", "zh")
			FaultMonitorBridge.startBackgroundPoll(app)
			// The immediate poll runs on a thread with this name. Joining it, up to 10 s per
			// thread, holds the test until the poll has queued its service intent.
			Thread.getAllStackTraces().keys.filter { it.name == "mppt-fault-poll-now" }.forEach { it.join(10_000) }
			val arm = deliver()
			assertTrue(arm.getBooleanExtra("alertActive", false) && arm.getBooleanExtra("playAlarm", false))
			// The body is the zh solar-state line, a blank line, then the close-solar-switch
			// warning.
			assertEquals("太阳能发电状态：过压保护\n\n" + FaultI18n.t(app, FaultI18n.CLOSE_SOLAR_WARN), arm.getStringExtra("body"))
			assertTrue(FaultAlarmStore.isActive(app))
			devices.writeText("""[{"SN":"A1","PVS":{"State":0},"BAT":{"State":0},"LOD":{"State":0}}]""")
			// The poller ignores calls within 6 s of the last one, so the throttle is reset before
			// the alarm fires.
			allowNextPoll()
			alarms.fireAlarm(alarmsFor(FaultPollReceiver::class.java).single())
			ShadowLooper.idleMainLooper()
			assertFalse(FaultAlarmStore.isActive(app))
			// The tick schedules the next one, so one poll alarm remains after the clear.
			assertEquals(1, alarmsFor(FaultPollReceiver::class.java).size)
			FaultMonitorBridge.stopBackgroundPoll(app)
			assertEquals(0, alarmsFor(FaultPollReceiver::class.java).size)
			assertFalse(FaultAuthStore.isEnabled(app))
		} finally {
			// Stops the server even when an assertion fails, so its port is released.
			cloud.stop()
		}
	}

	@Test fun permissionChecksAndSystemScreens() {
		assertFalse(FaultMonitorBridge.hasNotificationPermission(app))
		FaultMonitorBridge.requestNotificationPermission(host, 7)
		assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(host).lastRequestedPermission.requestedPermissions)
		shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
		assertTrue(FaultMonitorBridge.hasNotificationPermission(app))
		FaultMonitorBridge.requestIgnoreBatteryOptimizations(app)
		// Each nextStartedActivity call removes the intent it returns, which is how the later
		// checks see only new starts.
		val battery = shadowOf(app).nextStartedActivity
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
		assertEquals("package:${app.packageName}", battery.dataString)
		assertFalse(FaultMonitorBridge.hasOverlayPermission(app))
		ShadowSettings.setCanDrawOverlays(true)
		assertTrue(FaultMonitorBridge.hasOverlayPermission(app))
	}

	@Test fun overlayPermissionScreenOffersSettingsOrAlertThenPopupButtons() {
		FaultMonitorBridge.requestOverlayPermission(app)
		val ask = shadowOf(app).nextStartedActivity
		assertEquals(FaultOverlayPermissionActivity::class.java.name, ask.component?.className)
		// "View alert first" opens the popup with the same extras.
		Robolectric.buildActivity(FaultOverlayPermissionActivity::class.java, ask).setup()
		click(AlertDialog.BUTTON_NEGATIVE)
		val popupIntent = shadowOf(app).nextStartedActivity
		assertEquals(FaultAlertPopupActivity::class.java.name, popupIntent.component?.className)
		assertEquals(FaultI18n.t(app, FaultI18n.OVERLAY_PERM_HINT), popupIntent.getStringExtra("fault_alert_body"))
		// "Enable" opens the system screen; coming back without granting still shows the alert.
		val denied = Robolectric.buildActivity(FaultOverlayPermissionActivity::class.java, ask).setup()
		click(AlertDialog.BUTTON_POSITIVE)
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
		// Pausing then resuming is how the test returns from the system settings screen.
		denied.pause().resume()
		assertTrue(denied.get().isFinishing)
		assertEquals(FaultAlertPopupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
		// Once granted, coming back forwards to the popup too.
		val perm = Robolectric.buildActivity(FaultOverlayPermissionActivity::class.java, ask).setup()
		click(AlertDialog.BUTTON_POSITIVE)
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
		ShadowSettings.setCanDrawOverlays(true)
		perm.pause().resume()
		assertTrue(perm.get().isFinishing)
		assertEquals(FaultAlertPopupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
		// The popup is built from the same intent the negative button produced.
		val popup = Robolectric.buildActivity(FaultAlertPopupActivity::class.java, popupIntent).setup().get()
		button(popup, FaultI18n.t(app, FaultI18n.OPEN_APP)).performClick()
		val open = shadowOf(app).nextStartedActivity
		// OPEN_APP starts PandoraEntry and finishes the popup.
		assertEquals(PandoraEntry::class.java.name, open.component?.className)
		assertTrue(popup.isFinishing)
		val again = Robolectric.buildActivity(FaultAlertPopupActivity::class.java, popupIntent).setup().get()
		button(again, FaultI18n.t(app, FaultI18n.GOT_IT)).performClick()
		assertTrue(again.isFinishing)
		// GOT_IT only finishes the popup; no activity is started.
		assertNull(shadowOf(app).nextStartedActivity)
	}
}
