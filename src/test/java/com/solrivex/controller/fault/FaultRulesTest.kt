/*
 * Checks the text rules of FaultAlertTexts and FaultI18n and how FaultMonitorBridge reads its
 * arguments, on a fresh host. The text tests call the rule functions directly and compare strings.
 * setLanguage changes what later calls in the same test return, so the order of assertions
 * matters. The bridge tests read back the intents the bridge queues and the clearGraceUntilMs
 * static that FaultBridgeHost resets.
 */
package com.solrivex.controller.fault

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaultRulesTest : FaultBridgeHost() {
	/**
	 * The zh switch warning that enrichBody appends after a blank line.
	 */
	private val warnZh = "请尽快切断光伏板开关，以免电池充坏！"

	@Test fun enrichBodyAppendsSwitchWarnOnceForOverVoltageAndBatteryFaults() {
		// The body alone can call for the warning, and so can the title "Battery Over-voltage"
		// when the body does not. A body that already ends with it is unchanged. Load and solar
		// under-voltage texts get none, and an empty body becomes a fixed zh default.
		assertEquals("蓄电池异常\n\n$warnZh", FaultAlertTexts.enrichBody(null, "蓄电池异常"))
		assertEquals("ID:7 x\n\n$warnZh", FaultAlertTexts.enrichBody("Battery Over-voltage", "ID:7 x"))
		assertEquals("电池过压\n\n$warnZh", FaultAlertTexts.enrichBody(null, "电池过压\n\n$warnZh"))
		assertEquals("负载短路", FaultAlertTexts.enrichBody(null, "负载短路"))
		assertEquals("Solar: UnderVoltage", FaultAlertTexts.enrichBody(null, "Solar: UnderVoltage"))
		assertEquals("检测到设备红色警告，请立即查看", FaultAlertTexts.enrichBody(null, ""))
	}

	@Test fun preferSpecificBodyKeepsTheSpecificText() {
		// The generic "Device red alert" yields to a specific text, and a specific first text
		// wins. The zh monitoring-running text does not replace the generic one. Results are
		// trimmed.
		assertEquals("PV overvoltage", FaultAlertTexts.preferSpecificBody("Device red alert", " PV overvoltage "))
		assertEquals("A", FaultAlertTexts.preferSpecificBody(" A ", "B"))
		assertEquals("Device red alert", FaultAlertTexts.preferSpecificBody("Device red alert", "设备监控运行中"))
		assertEquals("B", FaultAlertTexts.preferSpecificBody(null, "B"))
	}

	@Test fun criticalHintsFromStatesAndTheSwitchWarnInBothLanguages() {
		for (lang in listOf("zh", "en")) {
			FaultI18n.setLanguage(app, lang)
			// " 01 " is trimmed and read as state 1, so padding and leading zeros reach the same
			// hint.
			val pv = FaultI18n.criticalHintFromStates(app, " 01 ", null, null)
			assertTrue(pv, FaultAlertTexts.needsCloseSolarSwitchWarn(FaultI18n.t(app, FaultI18n.APP_NAME), pv))
		}
		// The loop left the language at en, so these hints are English. The parts are joined with
		// "; " in solar, battery, load order.
		assertEquals("Solar: OverVoltage; Battery: Battery Exception; Load: OverVoltage Cause Stopped",
			FaultI18n.criticalHintFromStates(app, "1", "3", "3"))
		assertEquals("Battery: System Error", FaultI18n.criticalHintFromStates(app, null, "009", null))
		// States 0, 5 and 255 give no critical hint, so the result is null rather than empty.
		assertNull(FaultI18n.criticalHintFromStates(app, "0", "5", "255"))
		assertEquals("Battery: Battery over-voltage (+3V above set)", FaultI18n.batteryOverVoltageHint(app))
	}

	@Test fun languageTagsAndTextFallbacks() {
		// Tags naming Hant or HK map to tw; other zh tags, unknown tags and null fall back to cn.
		assertEquals(listOf("en", "tw", "tw", "cn", "cn", "cn"),
			listOf("en_US", "zh-Hant", "zh_HK", "zh-CN", "fr", null).map { FaultI18n.normalize(it) })
		// A count of 0 drops the "×n" suffix.
		assertEquals("Red alert ×3", FaultI18n.alertBadge(app, 3))
		assertEquals("Red alert", FaultI18n.alertBadge(app, 0))
		assertEquals("ID:6253 OverVoltage", FaultI18n.formatDeviceAlertLine(app, "6253", " OverVoltage "))
		assertEquals("ID:6253", FaultI18n.formatDeviceAlertLine(app, "6253", null))
		FaultI18n.setLanguage(app, "zh-TW")
		assertEquals("红色报警 ×3", FaultI18n.alertBadge(app, 3))
		// An unknown key comes back as the key itself.
		assertEquals("no_such_key", FaultI18n.t(app, "no_such_key"))
	}

	@Test fun updateCoercesLooseJavaScriptArguments() {
		// Pops the next queued service intent, giving null when the call queued nothing.
		fun sent() = shadowOf(app).nextStartedService?.let {
			listOf(it.getBooleanExtra("alertActive", false), it.getIntExtra("alertCount", -1), it.getBooleanExtra("playAlarm", false))
		}
		// Here "TRUE" and "yes" read as true, and 3.9 truncates to a count of 3.
		FaultMonitorBridge.update(app, "TRUE", 3.9, "T", "Load short circuit", "yes")
		assertEquals(listOf(true, 3, true), sent())
		// 2 counts as active, "true" as a count gives 1, and "2" for play gives false.
		FaultMonitorBridge.update(app, 2, "true", "T", "x", "2")
		assertEquals(listOf(true, 1, false), sent())
		// The string "2.0" gives a count of 0, and 0.5 gives no sound.
		FaultMonitorBridge.update(app, 1, "2.0", "T", "x", 0.5)
		assertEquals(listOf(true, 0, false), sent())
		// The string "2" is not read as active, and with no alert to clear nothing is queued.
		FaultMonitorBridge.update(app, "2", 1, "T", "x", true)
		assertNull(sent())
		FaultMonitorBridge.setAlert(app, "  ")
		// Peeking leaves the intent queued, so sent() can still pop it.
		val i = shadowOf(app).peekNextStartedService()
		assertEquals(listOf(true, 1, true), sent())
		// A blank body falls back to "Device red alert".
		assertEquals("Device red alert", i.getStringExtra("body"))
	}

	@Test fun clearGraceDropsArmsForTenSecondsOnlyAfterARealClear() {
		// Clearing when nothing was raised queues nothing and starts no grace period, so the next
		// setAlert still gets through.
		FaultMonitorBridge.clearAlert(app)
		assertNull(shadowOf(app).nextStartedService)
		FaultMonitorBridge.setAlert(app, "Load short circuit")
		deliver()
		FaultMonitorBridge.clearAlert(app)
		assertFalse(deliver().getBooleanExtra("alertActive", true))
		val until = getStatic(FaultMonitorBridge::class.java, "clearGraceUntilMs") as Long
		// The grace ends 10 s after the clear; the lower bound of 9000 leaves room for time spent
		// in between.
		assertTrue(until - System.currentTimeMillis() in 9_000..10_000)
		// Both update and setAlert are dropped during the grace period.
		FaultMonitorBridge.update(app, true, 1, "T", "Load short circuit", true)
		FaultMonitorBridge.setAlert(app, "Load short circuit")
		assertNull(shadowOf(app).nextStartedService)
		// 11 s after the clear.
		setStatic(FaultMonitorBridge::class.java, "clearGraceUntilMs", until - 11_000)
		FaultMonitorBridge.setAlert(app, "Load short circuit")
		assertNotNull(shadowOf(app).nextStartedService)
	}
}
