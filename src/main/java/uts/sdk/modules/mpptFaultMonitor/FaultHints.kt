/*
 * Turns the device's pvs, bat and lod state codes into popup text, or null when nothing should
 * show. Codes are normalized first. pvs code 1 and bat code 2 go through FaultGuard confirmation
 * and weak-sunlight suppression. The other battery codes and lod 3 are reported at once. Matched
 * parts are joined with a full-width semicolon.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.text.TextUtils
import java.util.Locale

/**
 * 用状态编码判断是否需要弹窗，并生成提示文本。
 */
object FaultHints {

  @JvmStatic
  fun criticalHintFromStates(sn: String?, pvs: String?, bat: String?, lod: String?): String? {
    return criticalHintFromStates(sn, pvs, bat, lod, null)
  }

  /**
   * @param pvRateW 设备瞬时功率（PV_W）。用于“天气晴朗”判断：PV_W<30W 视为不工作。
   */
  @JvmStatic
  fun criticalHintFromStates(sn: String?, pvs: String?, bat: String?, lod: String?, pvRateW: Double?): String? {
    val pv = normState(pvs)
    val bt = normState(bat)
    val lo = normState(lod)

    val parts = ArrayList<String>()

    // pvs：天气晴朗（非工作时段 或 PV_W<30）时不弹窗
    val pvsWeak = FaultGuard.isWeakByPvPower(pvRateW)
    val pvsSuppressed = FaultGuard.shouldSuppress(sn, "pvs", pv == "1", pvsWeak)
    if (pv == "1" && !pvsSuppressed) parts.add("光伏:过压")

    // bat=2：天气晴朗（非工作时段 或 PV_W<30）时不弹窗
    val batSuppressed = FaultGuard.shouldSuppress(sn, "bat2", bt == "2", pvsWeak)
    when (bt) {
      "9" -> parts.add("电池:故障")
      "3" -> parts.add("电池:异常")
      "4" -> parts.add("电池:温度异常")
      "7" -> parts.add("电池:指令异常")
      "2" -> if (!batSuppressed) parts.add("电池:太阳能异常")
    }

    // lod=3 直接提示
    if (lo == "3") parts.add("负载:过压关闭")

    return if (parts.isEmpty()) null else parts.joinToString("；")
  }

  @JvmStatic
  fun batteryOverVoltageHint(): String = "电池:超压≥3V"

  @JvmStatic
  fun formatDeviceAlertLine(sn: String?, hint: String?): String {
    val h = (hint ?: "").trim()
    return when {
      sn.isNullOrEmpty() -> h
      h.isEmpty() -> "ID:$sn"
      else -> "ID:$sn $h"
    }
  }

  private fun normState(v: String?): String {
    val s0 = (v ?: "").trim().lowercase(Locale.US).replace(" ", "")
    if (s0 == "255") return "ff"
    // Codes are lowercased with spaces removed, and 255 becomes ff. Digits with leading zeros drop
    // them, for example 009 becomes 9. A value too long for Int stays as it was.
    if (s0.matches(Regex("^0+\\d+$"))) {
      return try {
        s0.toInt().toString()
      } catch (_: Throwable) {
        s0
      }
    }
    return s0
  }
}
