/*
 * Keeps polling settings and login credentials in a private SharedPreferences file. These are the
 * enabled flag, API host, session cookie, member uid and session, and comma-separated lists of
 * ignored and muted serial numbers. save overwrites every field at once and stores nulls as empty
 * strings. The getters default to empty strings or false, and getApiHost substitutes a built-in
 * host and always ends in a slash.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

/** 登录凭据本地存储 */
object FaultAuthStore {
  private const val PREF = "mppt_fault_auth"
  private const val K_ENABLED = "poll_enabled"
  private const val K_HOST = "api_host"
  private const val K_COOKIE = "asp_cookie"
  private const val K_UID = "member_uid"
  private const val K_SESSION = "member_session"
  private const val K_IGNORED = "ignored_sns"
  /** 静音的 sn 列表，逗号分隔 */
  private const val K_MUTED = "muted_sns"

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

  @JvmStatic
  fun save(
    ctx: Context?,
    enabled: Boolean,
    apiHost: String?,
    aspSessionId: String?,
    memberUid: String?,
    memberSession: String?,
    ignoredSnsCsv: String?,
    mutedSnsCsv: String?
  ) {
    // A null context makes save a no-op. isEnabled likewise treats a null context as disabled.
    if (ctx == null) return
    prefs(ctx).edit()
      .putBoolean(K_ENABLED, enabled)
      .putString(K_HOST, apiHost ?: "")
      .putString(K_COOKIE, aspSessionId ?: "")
      .putString(K_UID, memberUid ?: "")
      .putString(K_SESSION, memberSession ?: "")
      .putString(K_IGNORED, ignoredSnsCsv ?: "")
      .putString(K_MUTED, mutedSnsCsv ?: "")
      .apply()
  }

  @JvmStatic
  fun setEnabled(ctx: Context?, enabled: Boolean) {
    if (ctx == null) return
    prefs(ctx).edit().putBoolean(K_ENABLED, enabled).apply()
  }

  @JvmStatic
  fun isEnabled(ctx: Context?): Boolean =
    if (ctx == null) false else prefs(ctx).getBoolean(K_ENABLED, false)

  @JvmStatic
  fun getApiHost(ctx: Context): String {
    var h = prefs(ctx).getString(K_HOST, "") ?: ""
    // An empty stored host falls back to the built-in default.
    if (TextUtils.isEmpty(h)) h = "http://api.solar-vendor.example:9910/"
    if (!h.endsWith("/")) h += "/"
    return h
  }

  @JvmStatic
  fun getAspSessionId(ctx: Context): String = prefs(ctx).getString(K_COOKIE, "") ?: ""

  @JvmStatic
  fun getMemberUid(ctx: Context): String = prefs(ctx).getString(K_UID, "") ?: ""

  @JvmStatic
  fun getMemberSession(ctx: Context): String = prefs(ctx).getString(K_SESSION, "") ?: ""

  @JvmStatic
  fun isIgnored(ctx: Context, sn: String?): Boolean = csvContains(prefs(ctx).getString(K_IGNORED, ""), sn)

  /** sn 是否在静音列表中 */
  @JvmStatic
  fun isMuted(ctx: Context, sn: String?): Boolean = csvContains(prefs(ctx).getString(K_MUTED, ""), sn)

  /**
   * Entries are compared exactly after trimming, so csv "A1, B2" matches sn " B2" but not "B". A
   * null or empty csv or sn always gives false.
   */
  private fun csvContains(csv: String?, sn: String?): Boolean {
    if (csv.isNullOrEmpty() || sn.isNullOrEmpty()) return false
    val t = sn.trim()
    for (part in csv.split(",")) {
      if (t == part.trim()) return true
    }
    return false
  }
}
