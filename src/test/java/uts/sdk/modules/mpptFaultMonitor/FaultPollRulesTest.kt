/*
 * Checks when FaultHints.criticalHintFromStates turns state codes into alert text, and how a poll
 * filters devices and words the alert. Battery and load codes raise at once. PV over-voltage and
 * battery code 2 need three hits 15 s apart, and code 2 is also held back at 17:00 and at 29 W.
 * Hit counts are kept per serial across calls, so the tests move Robolectric's clock with step(),
 * set the wall-clock hour with localHour(), and give each test its own serials.
 */
package uts.sdk.modules.mpptFaultMonitor

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock

class FaultPollRulesTest : FaultPollFixture() {
  /**
   * Read when the instance is built, before any test changes it, so restoreZone can put it back.
   */
  private val zone = TimeZone.getDefault()

  @After fun restoreZone() = TimeZone.setDefault(zone)

  /** FaultGuard reads the hour off Calendar: a zone where the wall clock shows [hour] now. */
  private fun localHour(hour: Int) {
    val utc = Instant.now().atZone(ZoneOffset.UTC).hour
    // The offset puts the wall clock at hour. For hour 22 at 10 UTC, (22 - 10 + 36) % 24 - 12 =
    // -12 h, and 10 - 12 wraps to 22. Offsets always fall in -12..+11 h.
    TimeZone.setDefault(SimpleTimeZone(((hour - utc + 36) % 24 - 12) * 3_600_000, "test"))
  }

  private fun step(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

  private fun hint(sn: String, pvs: String = "0", bat: String = "0", lod: String = "0", pvW: Double? = 500.0) =
    FaultHints.criticalHintFromStates(sn, pvs, bat, lod, pvW)

  @Test fun batteryAndLoadCodesRaiseAtOnceAtAnyHour() {
    localHour(22)
    assertEquals("电池:故障", hint("H1", bat = "9"))
    // Padding and leading zeros are ignored: " 03 " reads as 3, and "007" reads as 7.
    assertEquals("电池:异常", hint("H1", bat = " 03 "))
    assertEquals("电池:温度异常", hint("H1", bat = "4"))
    assertEquals("电池:指令异常；负载:过压关闭", hint("H1", bat = "007", lod = "3"))
    // Code 255 alone, and code 1 with load 2, give no hint.
    assertNull(hint("H1", bat = "255", lod = "0"))
    assertNull(hint("H1", bat = "1", lod = "2"))
  }

  @Test fun pvOverVoltageNeedsThreeHits15sApartInWorkingHours() {
    localHour(12)
    assertNull(hint("G1", pvs = "1"))
    step(5)
    assertNull("5 s later does not count", hint("G1", pvs = "1"))
    step(10)
    assertNull(hint("G1", pvs = "1"))
    // The hits at 0, 15 and 30 s are the three that count, so the third raises.
    step(15)
    assertEquals("光伏:过压", hint("G1", pvs = "1"))

    // A normal reading resets the count; so does a gap over 180 s between hits.
    hint("G1")
    assertNull(hint("G1", pvs = "1"))
    step(15)
    assertNull(hint("G1", pvs = "1"))
    // The 181 s gap makes this hit count as the first again; the third call after the gap, 30 s
    // on, raises.
    step(181)
    assertNull(hint("G1", pvs = "1"))
    step(15)
    assertNull(hint("G1", pvs = "1"))
    step(15)
    assertEquals("光伏:过压", hint("G1", pvs = "1"))
  }

  @Test fun batteryCode2IsSuppressedOutOfHoursOrUnder30W() {
    localHour(12)
    for (i in 0 until 3) {
      assertNull(hint("W1", bat = "2", pvW = 29.0))
      step(15)
    }
    localHour(17)
    for (i in 0 until 3) {
      assertNull(hint("W1", bat = "2"))
      step(15)
    }
    localHour(9)
    // At hour 9 the first two calls give null, so the held-back readings before left no count.
    // Null and negative watts do not hold the third call back.
    assertNull(hint("W1", bat = "2"))
    step(15)
    assertNull(hint("W1", bat = "2", pvW = null))
    step(15)
    assertEquals("电池:太阳能异常", hint("W1", bat = "2", pvW = -5.0))
  }

  @Test fun pollSkipsIgnoredAndStaleDevicesAndFlagsOverVoltage() {
    // B2 reads 3000 thousandths over SetVoltage 14400 and is flagged, while E5, one below that, is
    // not. D4 at 46 minutes is skipped and F6 at 44 minutes is kept. C3 is ignored.
    devices(
      dev("A1", bat = 9), dev("B2", volt = 17_400), dev("C3", bat = 9),
      dev("D4", bat = 9, minutesAgo = 46), dev("E5", volt = 17_399), dev("F6", bat = 9, minutesAgo = 44)
    )
    auth(true, ignored = "C3", muted = "A1")
    pollTick()
    val body = "ID:A1 电池:故障\nID:B2 电池:超压≥3V\nID:F6 电池:故障"
    waitFor("alert") { text(beacon()) == body }
    assertNotNull("B2 and F6 are not muted", beacon()!!.sound)
  }

  @Test fun listShapesThePollerAccepts() {
    auth(true)
    for (shape in listOf("array", "map", "dataMap", "data")) {
      // Each shape gets new serials, so no hit count or clear grace from an earlier round applies
      // to it.
      devices(dev("${shape}1", bat = 9), dev("${shape}2", lod = 3), extra = """"listShape":"$shape",""")
      pollTick()
      val body = "ID:${shape}1 电池:故障\nID:${shape}2 负载:过压关闭"
      waitFor(shape) { FaultAlarmStore.getBody(app) == body }
    }
  }
}
