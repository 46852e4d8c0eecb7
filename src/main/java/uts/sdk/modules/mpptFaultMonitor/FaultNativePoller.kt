/*
 * Polls the solar controller server for its device list, checks each recent device for a critical
 * state, and then raises, quietly updates or clears the alert. pollAndApplyAsync runs pollAndApply
 * on a new thread. pollAndApply reads credentials from FaultAuthStore and fetches the list through
 * postForm, which asDeviceArray turns into an array. For each usable device, detectCriticalHint
 * asks the status endpoint and falls back to the list fields when it must. The object keeps three
 * volatile fields that every caller shares: the poll throttle, the clear streak and the last armed
 * signature. clearNow is the one place that resets the streak and the signature together.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.Context
import android.text.TextUtils
import android.util.Log
import io.dcloud.uts.toString
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * 直连查询太阳能控制器列表与状态，据此设置或清除告警。
 */
object FaultNativePoller {
  private const val TAG = "FaultNativePoller"
  /** 创建时间距现在 45 分钟内算在线 */
  private const val ONLINE_WINDOW_MS = 45L * 60L * 1000L

  /** 上次告警轮询时间（6s 内不重复拉取，0 表示从未） */
  @Volatile
  private var lastPollAtMs: Long = 0L

  /** 连续「疑似清除」次数；告警未激活时需连续 2 次才清，已激活时 1 次即清 */
  @Volatile
  private var clearConfirmStreak = 0
  /**
   * Streak example: with no alert active, the first empty poll sets the streak to 1 and only logs
   * that a clear is pending. The second empty poll in a row reaches 2 and clears. With an alert
   * active, one empty poll clears it.
   */
  private const val CLEAR_CONFIRM_NEEDED = 2

  /** 上次已写入提示栏的告警签名（设备数|合并摘要） */
  @Volatile
  private var lastArmedSig: String = ""

  /**
   * 在后台线程执行一次轮询。
   */
  @JvmStatic
  fun pollAndApplyAsync(ctx: Context?) {
    // Each call starts a new thread, so the 6 s throttle inside pollAndApply is what limits how
    // often the network is used.
    if (ctx == null) return
    val appCtx = ctx.applicationContext
    Thread({
      try {
        pollAndApply(appCtx)
      } catch (e: Throwable) {
        Log.w(TAG, "async poll failed", e)
      }
    }, "mppt-fault-poll-now").start()
  }

  @JvmStatic
  fun pollAndApply(ctx: Context?) {
    if (ctx == null) return
    if (!FaultAuthStore.isEnabled(ctx)) return

    val nowMs = System.currentTimeMillis()
    // The timestamp is stored before any network work, so a failed or skipped poll still uses up
    // its 6 s window.
    if (lastPollAtMs > 0 && nowMs - lastPollAtMs < 6000L) return
    lastPollAtMs = nowMs

    val appCtx = ctx.applicationContext
    val host = FaultAuthStore.getApiHost(appCtx)
    val cookie = FaultAuthStore.getAspSessionId(appCtx)
    val uid = FaultAuthStore.getMemberUid(appCtx)
    val sess = FaultAuthStore.getMemberSession(appCtx)
    // A poll needs either the ASP session cookie or both the member uid and the member session.
    // Without them, any alert left from an earlier login is cleared.
    if (TextUtils.isEmpty(cookie) && (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sess))) {
      Log.w(TAG, "no session cookie/member, clear stale alert")
      clearNow(appCtx, "no-session")
      return
    }

    try {
      val rawList = postForm(host + "api/Device/List", "", cookie, appCtx)
      // A list that cannot be parsed changes neither the streak nor the alert, so a bad response
      // never clears an alert on its own.
      val list = asDeviceArray(rawList) ?: run {
        Log.w(TAG, "list parse failed, skip this tick")
        return
      }
      if (list.length() == 0) {
        clearConfirmStreak++
        val need = if (FaultAlarmStore.isActive(appCtx)) 1 else CLEAR_CONFIRM_NEEDED
        if (clearConfirmStreak >= need) {
          clearNow(appCtx, "empty-list")
        }
        return
      }

      val hints = ArrayList<String>()
      var anySound = false
      // At most 40 devices are checked per poll, which also caps the number of status requests.
      val max = minOf(list.length(), 40)
      for (i in 0 until max) {
        val dev = list.optJSONObject(i) ?: continue
        val sn = dev.optString("SN", "").trim()
        if (TextUtils.isEmpty(sn) || FaultAuthStore.isIgnored(appCtx, sn)) continue
        // A device whose CreateTime is older than 45 minutes is skipped. Its faults then count as
        // absent, which moves the poll toward clearing.
        if (!looksOnline(dev)) continue
        val hint = detectCriticalHint(host, sn, cookie, appCtx, dev)
        if (!TextUtils.isEmpty(hint)) {
          hints.add(FaultHints.formatDeviceAlertLine(sn, hint))
          // A muted device still adds its line to the alert, but it cannot make the alert sound.
          if (!FaultAuthStore.isMuted(appCtx, sn)) {
            anySound = true
          }
        }
      }

      if (hints.isEmpty()) {
        clearConfirmStreak++
        val need = if (FaultAlarmStore.isActive(appCtx)) 1 else CLEAR_CONFIRM_NEEDED
        if (clearConfirmStreak >= need) {
          clearNow(appCtx, "no-critical")
        } else {
          Log.i(TAG, "poll clear pending streak=" + clearConfirmStreak)
        }
        return
      }

      clearConfirmStreak = 0
      // With one hint, its leading "ID:<token> " prefix is removed. With several, the full lines
      // are joined by newlines.
      val line = if (hints.size == 1) {
        Regex("^ID:\\S+\\s+").replaceFirst(hints[0], "")
      } else {
        TextUtils.join("\n", hints)
      }

      // 每次拉到有效告警都刷新最近命中时间
      val sig = hints.size.toString() + "|" + line
      FaultAlarmStore.touchLastHit(appCtx)
      // 签名变化或告警未激活时才重新 arm
      val active = FaultAlarmStore.isActive(appCtx)
      val shouldArm = sig != lastArmedSig || !active
      if (shouldArm) {
        if (anySound) {
          FaultAlertActions.setAlert(appCtx, line)
        } else {
          FaultAlertActions.updateQuiet(appCtx, "太阳能控制器", line, hints.size)
        }
        lastArmedSig = sig
      }
      Log.i(TAG, "poll alert count=" + hints.size + " sound=" + anySound + " rising=" + shouldArm)
    } catch (e: Throwable) {
      Log.e(TAG, "pollAndApply failed", e)
    }
  }

  private fun clearNow(app: Context, reason: String) {
    clearConfirmStreak = 0
    lastArmedSig = ""
    FaultAlertActions.clearAlert(app)
    Log.i(TAG, "poll clear now reason=" + reason)
  }

  private fun looksOnline(dev: JSONObject): Boolean {
    return try {
      val td = dev.optJSONObject("TodayRate")
      // The TodayRate CreateTime is preferred, and the device's own CreateTime is used when that
      // one is missing. If no time can be parsed, the device counts as online.
      var ct = td?.optString("CreateTime", "") ?: ""
      if (ct.isEmpty()) ct = dev.optString("CreateTime", "")
      val ts = parseServerTime(ct)
      if (ts <= 0) return true
      // Example: a CreateTime 30 minutes old is online, and one 50 minutes old is not.
      System.currentTimeMillis() - ts < ONLINE_WINDOW_MS
    } catch (e: Throwable) {
      true
    }
  }

  /**
   * Returns null when the rate is absent, cannot be parsed, is NaN or is infinite, so
   * criticalHintFromStates gets either a finite number or null.
   */
  private fun listPvRate(listDev: JSONObject): Double? {
    return try {
      val td = listDev.optJSONObject("TodayRate")
      if (td != null && td.has("Rate") && !td.isNull("Rate")) {
        val v = java.lang.Double.parseDouble(td.opt("Rate").toString(10))
        if (!v.isNaN() && !v.isInfinite()) v else null
      } else {
        null
      }
    } catch (e: Throwable) {
      null
    }
  }

  /** 用列表数据中的状态字段计算告警提示（状态接口不可用时的兜底） */
  private fun listHint(sn: String, listDev: JSONObject): String {
    return FaultHints.criticalHintFromStates(
      sn,
      optState(listDev, "PVSState"),
      optState(listDev, "BATState"),
      optState(listDev, "LODState"),
      listPvRate(listDev)
    ) ?: ""
  }

  private fun detectCriticalHint(
    host: String,
    sn: String,
    cookie: String,
    app: Context,
    listDev: JSONObject
  ): String {
    return try {
      // The status request is sent as a form body, and the SN is URL-encoded.
      val body = "SN=" + URLEncoder.encode(sn, "UTF-8")
      val statusRaw = postForm(host + "api/Device/Status", body, cookie, app)
      // If the status response is not a JSON object, has no Log object, or the request throws, the
      // hint comes from the list entry's PVSState, BATState and LODState.
      val status = asObject(statusRaw) ?: return listHint(sn, listDev)
      val log = status.optJSONObject("Log") ?: return listHint(sn, listDev)
      val pvs = log.optJSONObject("PVS")
      val bat = log.optJSONObject("BAT")
      val lod = log.optJSONObject("LOD")
      val statusPvRate = if (pvs != null) {
        val v = toDouble(pvs, "Rate")
        if (!v.isNaN() && !v.isInfinite()) v else null
      } else {
        null
      }
      val hint = FaultHints.criticalHintFromStates(
        sn,
        optState(pvs, "State"),
        optState(bat, "State"),
        optState(lod, "State"),
        statusPvRate
      ) ?: ""
      // A state-based hint wins. The battery voltage check runs only when the states give no hint.
      if (!TextUtils.isEmpty(hint)) return hint
      if (bat != null) {
        val v = toDouble(bat, "Voltage")
        val s = toDouble(bat, "SetVoltage")
        // Values are in thousandths and compared as such. For example, Voltage 17500 and SetVoltage
        // 14400 differ by 3100, which is at least 3000 (3 V), so it is flagged.
        if (!v.isNaN() && !s.isNaN() && s > 0 && (v - s) >= 3000.0) {
          return FaultHints.batteryOverVoltageHint()
        }
      }
      ""
    } catch (e: Throwable) {
      listHint(sn, listDev)
    }
  }

  /**
   * Returns null for a missing key and for an explicit JSON null, so the hint logic treats both
   * the same way.
   */
  private fun optState(o: JSONObject?, key: String): String? {
    if (o == null || !o.has(key) || o.isNull(key)) return null
    val v = o.opt(key) ?: return null
    return v.toString(10)
  }

  /**
   * Returns NaN for a value that is missing, null or cannot be parsed. Callers must check for NaN
   * before comparing.
   */
  private fun toDouble(o: JSONObject, key: String): Double {
    if (!o.has(key) || o.isNull(key)) return Double.NaN
    return try {
      java.lang.Double.parseDouble(o.opt(key).toString(10))
    } catch (e: Throwable) {
      Double.NaN
    }
  }

  /** 解析服务器时间为毫秒时间戳；失败返回 0 */
  private fun parseServerTime(text: String?): Long {
    if (TextUtils.isEmpty(text)) return 0L
    try {
      // Spaces become 'T'. The converted text is only used when the input already contains a T;
      // otherwise the trimmed original is parsed. Both patterns use the device's default time
      // zone, and 0 means the time is unknown.
      val s = text!!.trim().replace(' ', 'T')
      val fmts = arrayOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
      )
      for (fmt in fmts) {
        try {
          fmt.isLenient = true
          val out = fmt.parse(if (text.trim().contains("T")) s else text.trim())
          if (out != null) return out.time
        } catch (e: Throwable) {
          continue
        }
      }
    } catch (e: Throwable) {
      return 0L
    }
    return 0L
  }

  private fun postForm(url: String, formBody: String?, aspSession: String, app: Context): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 12000
    conn.readTimeout = 20000
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    // The same session value goes out as the ASP.NET cookie and as X-Session-Id. The member
    // headers are added only when they are stored.
    conn.setRequestProperty("Cookie", "ASP.NET_SessionId=$aspSession")
    conn.setRequestProperty("X-Session-Id", aspSession)
    val uid = FaultAuthStore.getMemberUid(app)
    val sess = FaultAuthStore.getMemberSession(app)
    if (!TextUtils.isEmpty(uid)) {
      conn.setRequestProperty("X-Member-Uid", uid)
    }
    if (!TextUtils.isEmpty(sess)) {
      conn.setRequestProperty("X-Member-Session", sess)
    }
    // The connection is dropped on every way out, a failed connect, write or read included.
    try {
      val bytes = (formBody ?: "").toByteArray(StandardCharsets.UTF_8)
      // A fixed-length body is sent, so the server sees a Content-Length, including 0 for the
      // empty list request.
      conn.setFixedLengthStreamingMode(bytes.size)
      conn.outputStream.use { os -> os.write(bytes) }
      val code = conn.responseCode
      // For status 400 and above, the error body is read but discarded, and the caller gets an
      // empty string. Line breaks in the response are dropped when the lines are joined.
      val stream = if (code >= 400) conn.errorStream else conn.inputStream
      if (stream == null) {
        return ""
      }
      val sb = StringBuilder()
      BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { br ->
        var line = br.readLine()
        while (line != null) {
          sb.append(line)
          line = br.readLine()
        }
      }
      if (code >= 400) {
        Log.w(TAG, "HTTP " + code + " " + url)
        return ""
      }
      return sb.toString()
    } finally {
      conn.disconnect()
    }
  }

  private fun asDeviceArray(raw: String?): JSONArray? {
    if (TextUtils.isEmpty(raw)) return null
    return try {
      val s = raw!!.trim()
      // Accepted shapes: a top-level array; an object whose Data is an array; an object whose Data
      // is an object; or a map from keys to device objects.
      if (s.startsWith("[")) return JSONArray(s)
      var root = JSONObject(s)
      if (root.has("Data")) {
        val d = root.opt("Data")
        if (d is JSONArray) return d
        if (d is JSONObject) root = d
      }
      val out = JSONArray()
      var any = false
      val keys = root.keys()
      while (keys.hasNext()) {
        val k = keys.next()
        val v = root.opt(k)
        if (v is JSONObject) {
          // In a keyed map, a device with no SN takes its key as the SN. For example,
          // {"Data":{"A1":{...}}} gives one device with SN "A1".
          if (!v.has("SN") || TextUtils.isEmpty(v.optString("SN"))) {
            v.put("SN", k)
          }
          out.put(v)
          any = true
        }
      }
      // An object that holds no nested objects but has its own SN is treated as a single device.
      // Any other object gives an empty array, which counts toward clearing.
      if (!any && root.has("SN")) {
        out.put(root)
      }
      out
    } catch (e: Throwable) {
      Log.w(TAG, "asDeviceArray failed", e)
      null
    }
  }

  private fun asObject(raw: String?): JSONObject? {
    if (TextUtils.isEmpty(raw)) return null
    return try {
      JSONObject(raw!!.trim())
    } catch (e: Throwable) {
      null
    }
  }
}
