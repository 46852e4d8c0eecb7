/*
 * Decides whether a fault popup is held back, per device serial and fault kind. Abnormal readings
 * are suppressed, and their count is discarded, outside the 09–17 local hour or when the caller
 * reports low PV power. A normal reading clears the count without suppressing. Otherwise a key
 * must be counted abnormal three times, at least 15 s apart, before popups pass. Counts live in
 * one map shared under a single lock.
 */
package uts.sdk.modules.mpptFaultMonitor

import java.util.Calendar

/**
 * 告警抑制：
 * - 天气晴朗：非工作时段(<09 或 >=17) 或 PV_W<30 视为晴朗（不弹窗），并立刻清除累计记录。
 * - 非晴朗：累计 3 次（每次>=15s）后才弹窗；恢复立刻清零。
 */
object FaultGuard {
  // pvs 按功率判断“天气晴朗”的阈值（W）
  const val PVS_WEAK_POWER_W = 30.0

  // 设备白天工作时间：09:00 - 17:00
  private const val WORK_START_HOUR = 9
  private const val WORK_END_HOUR = 17

  // 累计确认配置（每次间隔>=15s）才算有效
  private const val CONFIRM_MS: Long = 15_000L
  private const val CONFIRM_COUNT = 3
  private const val CONFIRM_EXPIRE_MS: Long = 180_000L // 累计 3 次的最大展开窗口，超时清零重新计数

  private class Rec {
    var count: Int = 0
    var lastAt: Long = 0
  }

  private val lock = Any()
  private val confirm = HashMap<String, Rec>()

  @JvmStatic
  fun isWeakSunlightPeriod(): Boolean {
    return try {
      // 设备白天工作时间 09:00..17:00 视为“光伏有效工作时段”；其他时段视为晴朗/离线（不应弹窗）
      val cal = Calendar.getInstance()
      val hour = cal.get(Calendar.HOUR_OF_DAY)
      hour < WORK_START_HOUR || hour >= WORK_END_HOUR
    } catch (_: Throwable) {
      // 异常兜底：不视为晴朗
      false
    }
  }

  // pvs 仅使用 PV_W（由调用方传入）
  @JvmStatic
  fun isWeakByPvPower(pvRateW: Double?): Boolean {
    if (pvRateW == null) return false
    if (pvRateW.isNaN() || pvRateW.isInfinite()) return false
    return pvRateW >= 0 && pvRateW < PVS_WEAK_POWER_W
  }

  /**
   * @return true=此刻应该抑制弹窗；false=正常弹窗。
   * 作用：相同 key 的连续 3 次检测到“异常”且间隔>=15s才放行弹窗；恢复或天气晴朗立即清零并不弹窗。
   */
  @JvmStatic
  @JvmOverloads
  fun shouldSuppress(sn: String?, kind: String, abnormal: Boolean, weakByPower: Boolean = false): Boolean {
    // A null or empty serial gives an empty key, which skips all counting. Such readings are
    // suppressed only in the weak-sunlight case.
    val key = if (sn.isNullOrEmpty()) "" else "$sn|$kind"

    // 未异常恢复：立即清零
    if (!abnormal) {
      if (key.isNotEmpty()) kotlin.synchronized(lock) { confirm.remove(key) }
      return false
    }

    // 天气晴朗：
    // - pvs/bat2：由调用方传入 weakByPower（按 PV_W<30 判定），并结合“工作时段”规则
    // - 清零记录，不弹窗
    if (isWeakSunlightPeriod() || weakByPower) {
      if (key.isNotEmpty()) {
        kotlin.synchronized(lock) { confirm.remove(key) }
      }
      return true
    }

    // 无 sn/无 key：不抑制
    if (key.isEmpty()) return false

    val now = System.currentTimeMillis()
    kotlin.synchronized(lock) {
      val rec = confirm.getOrPut(key) { Rec() }

      // 超过 3 分钟窗口未累计完成：清零
      if (now - rec.lastAt > CONFIRM_EXPIRE_MS) {
        rec.count = 0
      }

      // 间隔>=15s 才计一次
      if (now - rec.lastAt >= CONFIRM_MS) {
        rec.count += 1
        rec.lastAt = now
      }

      // 累计 >=3 次才允许弹窗
      return rec.count < CONFIRM_COUNT
    }
  }
}
