/*
 * Checks the fault monitor's jobs that start and stop background polling: method 9 saving
 * settings, method 10 starting a poll, the poll receiver, the poll service and the boot receiver.
 * Each test writes device states, triggers one path and waits for FaultAlarmStore to hold the
 * alert. It then checks the alert's body, its count and the notification's sound. Some tests go on
 * to rewrite the devices and tick again to see the alert clear or stay. State shared across steps
 * lives in the app's preferences and in the running FaultPollEngine, which the fixture stops after
 * each test.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FaultPollJobsTest : FaultPollFixture() {

  @Test fun syncFaultAuthSavesAndStartsPollingAndAllEmptyStopsIt() {
    devices(dev("A1", bat = 9))
    // The arguments are host, session, two empty fields, the ignored list and the muted list; the
    // call answers true and stores them in the mppt_fault_auth preferences.
    assertEquals(true, call(9, host, "S1", "", "", "X9", "Y8"))
    val prefs = app.getSharedPreferences("mppt_fault_auth", 0)
    assertEquals(host, prefs.getString("api_host", null))
    assertEquals("X9", prefs.getString("ignored_sns", null))
    assertEquals("Y8", prefs.getString("muted_sns", null))
    // Saving enabled settings starts all three: the engine, a poll alarm and the service with
    // ACTION_START.
    assertTrue(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isNotEmpty())
    assertEquals(FaultPollService.ACTION_START, shadowOf(app).nextStartedService.action)
    // The engine's first tick polls at once.
    waitFor("engine tick raised the alert") { FaultAlarmStore.isActive(app) }

    // All-empty arguments disable polling and undo each of the three, the service getting
    // ACTION_STOP.
    assertEquals(true, call(9, "", "", "", "", "", ""))
    assertFalse(FaultAuthStore.isEnabled(app))
    assertFalse(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isEmpty())
    assertEquals(FaultPollService.ACTION_STOP, shadowOf(app).nextStartedService.action)
  }

  @Test fun startBackgroundPollRaisesTheAlertAndNormalRoundsClearIt() {
    devices(dev("A1", bat = 9))
    auth(false)
    // The poll starts even with settings saved as disabled; code 1 is what the call answers here.
    assertEquals(1, (call(10) as FaultMonitorResult).code)
    waitFor("battery state 9 raised the alert") { beacon() != null }
    assertTrue(FaultAlarmStore.isActive(app))
    assertEquals("电池:故障", text(beacon()))
    assertNotNull("alarm sound", beacon()!!.sound)

    // All normal: an active alert clears in one round.
    devices(dev("A1"))
    // pollTick moves the clock 7 s and polls once, which is enough to clear the alert.
    pollTick()
    assertFalse(FaultAlarmStore.isActive(app))
    assertNull(beacon())
  }

  @Test fun pollTickPollsAndSchedulesTheNextTick() {
    devices(dev("A1", lod = 3))
    auth(true)
    // The receiver's keep-alive also starts the engine, whose first tick may be the one that polls.
    pollTick()
    waitFor("first tick raised the alert") { FaultAlarmStore.getBody(app) == "负载:过压关闭" }
    assertTrue(pollAlarms().isNotEmpty())
    // The engine's next tick is 15 s on: this one polls on the receiver itself.
    devices(dev("A1", bat = 4))
    pollTick()
    assertEquals("电池:温度异常", FaultAlarmStore.getBody(app))
  }

  @Test fun pollServiceTickPolls() {
    devices(dev("A1", bat = 7))
    auth(true)
    // Start flags 0 and start id 1; the service's own tick does the polling.
    val svc = Robolectric.buildService(FaultPollService::class.java, Intent(FaultPollService.ACTION_START))
      .create().startCommand(0, 1)
    waitFor("service tick raised the alert") { FaultAlarmStore.isActive(app) }
    assertEquals("电池:指令异常", FaultAlarmStore.getBody(app))
    svc.destroy()
  }

  @Test fun bootCompletedRearmsOnlyWhileEnabled() {
    devices(dev("A1", bat = 9))
    auth(false)
    val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, FaultBootReceiver::class.java)
    // With settings disabled, the boot broadcast starts no engine, alarm or service.
    app.sendBroadcast(boot)
    idle()
    assertFalse(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isEmpty())
    assertNull(shadowOf(app).nextStartedService)

    // After enabling, the same broadcast re-arms all three and polls.
    auth(true)
    app.sendBroadcast(boot)
    waitFor("boot re-arm polled") { FaultAlarmStore.isActive(app) }
    assertTrue(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isNotEmpty())
    assertEquals(FaultPollService.ACTION_START, shadowOf(app).nextStartedService.action)
  }

  /** Two muted controllers at fault; then the engine is not due again before these ticks end. */
  @Test fun refusedSessionOrStoppedCloudChangesNothing() {
    devices(dev("A1", bat = 9), dev("B2", bat = 3))
    auth(true, muted = "A1,B2")
    pollTick()
    val body = "ID:A1 电池:故障\nID:B2 电池:异常"
    waitFor("quiet update") { text(beacon()) == body }
    assertEquals(2, FaultAlarmStore.getCount(app))
    // Every faulty device is muted, so the notification carries no sound.
    assertNull("muted: no alarm sound", beacon()!!.sound)

    // The server now accepts only session S2 while the settings hold S1: the refused poll keeps
    // the old alert although every device reads normal.
    devices(dev("A1"), dev("B2"), extra = """"sessions":["S2"],""")
    pollTick()
    assertTrue(FaultAlarmStore.isActive(app))
    assertEquals(body, FaultAlarmStore.getBody(app))

    // With the server down the poll fails, and the count and body stay as they were.
    cloud.stop()
    pollTick()
    assertTrue(FaultAlarmStore.isActive(app))
    assertEquals(2, FaultAlarmStore.getCount(app))
    assertEquals(body, FaultAlarmStore.getBody(app))
  }
}
