/*
 * Tests the fault monitor's rules: argument checks at the bridge, the 150 s expiry of an alert on
 * alarm ticks, a stopped monitor staying stopped, and how the bring-to-front activity picks a
 * task. errorOf turns a UTSError into its message and a normal return into null. tick sends
 * FaultAlarmReceiver's tick broadcast and waits for the work it starts.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class FaultMonitorRulesTest : FaultHost() {
	private fun errorOf(id: Int, vararg args: Any?): String? =
		try { call(id, *args); null } catch (e: UTSError) { e.message }

	private fun tick() {
		// setClass makes the broadcast explicit, so it reaches the receiver directly.
		app.sendBroadcast(Intent(FaultAlarmReceiver.ACTION_TICK).setClass(app, FaultAlarmReceiver::class.java))
		settle()
	}

	@Test fun wrongArgumentCountOrUnknownIdNamesIt() {
		// Each message names the method and the number of arguments it received.
		assertEquals("hasFaultMonitorPlugin parameters length error, got 1 parameters", errorOf(0, "x"))
		assertEquals("startFaultMonitor parameters length error, got 3 parameters", errorOf(1, "a", "b", "c"))
		assertEquals("updateFaultMonitorState parameters length error, got 4 parameters", errorOf(3, true, 2, "t", "b"))
		// An id with no method is reported together with the module name.
		assertEquals("methodId 15 not found in module mppt-fault-monitor", errorOf(15))
		// Method 1 with no arguments raises no error, although three arguments do.
		assertNull(errorOf(1))
	}

	@Test fun alarmTickClearsAlertOnlyWhenLastHitIsOlderThan150s() {
		code(3, true, 2, "太阳能控制器", "电池过压", true)
		// Traced: a tick exactly 150 s after the hit keeps the alert and its alarm. A tick at 151
		// s clears both, along with the beacon.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(150))
		tick()
		assertTrue(FaultAlarmStore.isActive(app))
		assertEquals(1, alarmsFor(FaultAlarmReceiver::class.java).size)
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
		tick()
		assertFalse(FaultAlarmStore.isActive(app))
		assertEquals(0, alarmsFor(FaultAlarmReceiver::class.java).size)
		assertNull(shadowOf(nm).getNotification(FaultSoundBeacon.NOTIFY_ID))
	}

	@Test fun alarmTickAfterAlertClearedEndsTheChain() {
		code(4, "太阳能控制器", "负载短路")
		code(5)
		// After method 5 the tick finds no active alert and schedules nothing.
		tick()
		assertEquals(0, alarmsFor(FaultAlarmReceiver::class.java).size)
		assertNull(shadowOf(nm).getNotification(FaultSoundBeacon.NOTIFY_ID))
	}

	@Test fun stoppedMonitorStaysStoppedOnUnlockAndAlertClear() {
		code(1, "太阳能控制器", "设备监控运行中")
		code(4, "太阳能控制器", "负载短路")
		code(2)
		// Drops the service starts made so far, so only a start caused by the later steps would
		// show.
		shadowOf(app).clearStartedServices()
		code(5)
		// The unlock broadcast comes after the alert is cleared, and still nothing restarts.
		app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
		settle()
		assertNull(shadowOf(app).nextStartedService)
		assertFalse(FaultPollEngine.isRunning())
		assertEquals(0, nm.activeNotifications.size)
	}

	@Test fun bringToFrontMovesExistingHostTaskSkippingTrampolines() {
		// Builds a task with the given top class. A null base gives a task of one activity,
		// otherwise a task of two.
		fun task(top: Class<*>, base: Class<*>?) = ShadowAppTask.newInstance().also {
			shadowOf(it).setTaskInfo(ActivityManager.RecentTaskInfo().apply {
				topActivity = ComponentName(app, top)
				baseActivity = base?.let { b -> ComponentName(app, b) }
				numActivities = if (base == null) 1 else 2
			})
		}
		// One task holds only a trampoline. The other has UniAppActivity as its base.
		val trampoline = task(FaultBringToFrontActivity::class.java, null)
		val hostTask = task(FaultBringToFrontActivity::class.java, UniAppActivity::class.java)
		val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		shadowOf(am).setAppTasks(listOf(trampoline, hostTask))
		shadowOf(app).clearNextStartedActivities()
		// Only the task based on UniAppActivity is moved to front, and no activity is started.
		Robolectric.buildActivity(FaultBringToFrontActivity::class.java).setup()
		assertFalse(shadowOf(trampoline).hasMovedToFront())
		assertTrue(shadowOf(hostTask).hasMovedToFront())
		assertNull(shadowOf(app).nextStartedActivity)
	}
}
