package uts.sdk.modules.mpptFaultMonitor

import android.content.Intent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class FaultPollJobsTest : FaultPollFixture() {

  @Test fun syncFaultAuthSavesAndStartsPollingAndAllEmptyStopsIt() {
    devices(dev("A1", bat = 9))
    assertEquals(true, call(9, host, "S1", "", "", "X9", "A1"))
    val prefs = app.getSharedPreferences("mppt_fault_auth", 0)
    assertEquals(host, prefs.getString("api_host", null))
    assertEquals("X9", prefs.getString("ignored_sns", null))
    assertTrue(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isNotEmpty())
    assertEquals(FaultPollService.ACTION_START, shadowOf(app).nextStartedService.action)
    // The engine's first tick polls at once.
    waitFor("engine tick raised the alert") { FaultAlarmStore.isActive(app) }

    assertEquals(true, call(9, "", "", "", "", "", ""))
    assertFalse(FaultAuthStore.isEnabled(app))
    assertFalse(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isEmpty())
    assertEquals(FaultPollService.ACTION_STOP, shadowOf(app).nextStartedService.action)
  }

  @Test fun startBackgroundPollRaisesTheAlertAndNormalRoundsClearIt() {
    devices(dev("A1", bat = 9))
    auth(false)
    val r = call(10) as FaultMonitorResult
    assertEquals(1, r.code)
    waitFor("battery state 9 raised the alert") { beacon() != null }
    assertTrue(FaultAlarmStore.isActive(app))
    assertEquals("电池:故障", text(beacon()))
    assertNotNull("alarm sound", beacon()!!.sound)

    // All normal: the engine's next tick (15 s on) clears an active alert in one round.
    devices(dev("A1"))
    ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
    waitFor("normal round cleared the alert") { !FaultAlarmStore.isActive(app) }
    assertNull(beacon())
  }

  @Test fun pollTickPollsAndSchedulesTheNextTick() {
    devices(dev("A1", lod = 3))
    auth(true)
    pollTick()
    assertEquals("负载:过压关闭", FaultAlarmStore.getBody(app))
    assertTrue(pollAlarms().isNotEmpty())
  }

  @Test fun pollServiceTickPolls() {
    devices(dev("A1", bat = 4))
    auth(true)
    val svc = Robolectric.buildService(FaultPollService::class.java, Intent(FaultPollService.ACTION_START))
      .create().startCommand(0, 1)
    waitFor("service tick raised the alert") { FaultAlarmStore.isActive(app) }
    assertEquals("电池:温度异常", FaultAlarmStore.getBody(app))
    svc.destroy()
  }

  @Test fun bootCompletedRearmsOnlyWhileEnabled() {
    devices(dev("A1", bat = 7))
    auth(false)
    val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, FaultBootReceiver::class.java)
    app.sendBroadcast(boot)
    waitFor("broadcast delivered") { true }
    assertFalse(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isEmpty())
    assertNull(shadowOf(app).nextStartedService)

    auth(true)
    app.sendBroadcast(boot)
    waitFor("boot re-arm polled") { FaultAlarmStore.isActive(app) }
    assertTrue(FaultPollEngine.isRunning())
    assertTrue(pollAlarms().isNotEmpty())
    assertEquals(FaultPollService.ACTION_START, shadowOf(app).nextStartedService.action)
  }

  @Test fun refusedSessionOrStoppedCloudChangesNothing() {
    devices(dev("A1", bat = 9), dev("B2", bat = 3))
    auth(true, muted = "A1,B2")
    pollTick()
    val body = "ID:A1 电池:故障\nID:B2 电池:异常"
    assertEquals(body, FaultAlarmStore.getBody(app))

    devices(dev("A1"), dev("B2"), extra = """"sessions":["S2"],""")
    pollTick()
    assertTrue(FaultAlarmStore.isActive(app))
    assertEquals(body, FaultAlarmStore.getBody(app))

    cloud.stop()
    pollTick()
    assertTrue(FaultAlarmStore.isActive(app))
    assertEquals(2, FaultAlarmStore.getCount(app))
    assertEquals(body, FaultAlarmStore.getBody(app))
  }
}
