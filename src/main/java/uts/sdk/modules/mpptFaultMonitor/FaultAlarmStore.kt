/*
 * Keeps the current red-alarm state in a private SharedPreferences file so that it survives
 * process restarts. The state is an active flag, a count, a title, a body and the time of the last
 * hit. save writes all of these together. The getters fall back to false, 0, an empty string or 0
 * when nothing is stored, and clear resets every field.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.Context
import android.content.SharedPreferences

/** 报警状态本地存储 */
object FaultAlarmStore {
  private const val PREF = "mppt_fault_alarm"
  private const val K_ACTIVE = "alert_active"
  private const val K_COUNT = "alert_count"
  private const val K_TITLE = "title"
  private const val K_BODY = "body"
  private const val K_LAST_HIT = "last_hit_at"

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

  @JvmStatic
  fun save(ctx: Context, active: Boolean, count: Number, title: String?, body: String?) {
    // The count is converted with toInt and clamped at zero, so a count of -3 is stored as 0. A
    // null title or body is stored as an empty string, so the getters never see null.
    val e = prefs(ctx).edit()
      .putBoolean(K_ACTIVE, active)
      .putInt(K_COUNT, count.toInt().coerceAtLeast(0))
      .putString(K_TITLE, title ?: "")
      .putString(K_BODY, body ?: "")
    // The hit time is refreshed only when an active alarm is saved, so saving an inactive state
    // keeps the previous timestamp.
    if (active) {
      e.putLong(K_LAST_HIT, System.currentTimeMillis())
    }
    // apply writes to disk in the background, but reads in this process see the new values at
    // once.
    e.apply()
  }

  @JvmStatic
  fun isActive(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ACTIVE, false)

  /** 刷新命中时间 */
  @JvmStatic
  fun touchLastHit(ctx: Context) {
    runCatching {
      prefs(ctx).edit().putLong(K_LAST_HIT, System.currentTimeMillis()).apply()
    }
  }

  /** 最近一次命中的时间（ms）；未命中过为 0 */
  @JvmStatic
  fun getLastHitAt(ctx: Context): Long = runCatching { prefs(ctx).getLong(K_LAST_HIT, 0L) }.getOrDefault(0L)

  @JvmStatic
  fun getCount(ctx: Context): Int = prefs(ctx).getInt(K_COUNT, 0)

  @JvmStatic
  fun getTitle(ctx: Context): String = prefs(ctx).getString(K_TITLE, "") ?: ""

  @JvmStatic
  fun getBody(ctx: Context): String = prefs(ctx).getString(K_BODY, "") ?: ""

  @JvmStatic
  fun clear(ctx: Context) {
    save(ctx, false, 0, "", "")
    // Saving with active set to false leaves the timestamp alone, so it is zeroed here and
    // getLastHitAt then reports 0, meaning never hit.
    runCatching { prefs(ctx).edit().putLong(K_LAST_HIT, 0L).apply() }
  }
}
