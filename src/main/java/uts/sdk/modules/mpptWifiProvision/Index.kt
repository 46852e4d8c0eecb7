/*
 * Drives Android Wi-Fi provisioning of devices over UDP with the ESPTouch and AirKiss schemes, and
 * reads the phone's current Wi-Fi SSID, BSSID and IP. startConfig routes to startEsptouch or
 * startAirkiss. startEsptouch first reads the linked network through readLinkedWifi, which
 * snapshots WifiManager and ConnectivityManager state, retries unknown SSIDs with backoff and
 * falls back to a five-minute cache; it then hands off to startEsptouchTask. Both tasks run on
 * their own thread and resolve promises on the main thread, and their results become
 * ProvisionResult codes passed to callbacks. Shared process state is the active EsptouchRunner,
 * the current AirKiss cancel flag, the last-good SSID cache, the multicast address counter and
 * provisionTargetHost, and each task start cancels a previous run of the same protocol. The other
 * helpers build byte CSVs, CRC8 values and the ESPTouch datum-code and AirKiss length sequences,
 * or open settings pages and URLs.
 */
package uts.sdk.modules.mpptWifiProvision

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Math

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide state: the running AirKiss worker's cancel flag (a cancel or the next start sets
 * it) and one active ESPTouch runner, shared by all callers.
 */
var activeAirkissCancelled = AtomicBoolean(false)
/**
 * Set by startEsptouchTask and cleared under a lock on EsptouchRunner's class, either by
 * cancelActiveEsptouch or by the worker when it finishes.
 */
var activeRunner: EsptouchRunner? = null

// ProvisionResult：成功 code=CODE_OK、result="success"，可带 bssid/ip；失败时 code≥2，result 为原因。

val CODE_OK: Number = 1
val CODE_FAIL: Number = 2
val CODE_TIMEOUT: Number = 3
val CODE_CANCEL: Number = 4
val CODE_NOT_WIFI: Number = 7
val CODE_NO_PERM: Number = 8
val CODE_LOCATION_OFF: Number = 9

// ESPTouch 协议端口
val ESPTOUCH_PORT: Number = 7001
val ESPTOUCH_LISTEN_PORT: Number = 18266
val AIRKISS_PORT: Number = 10001

/**
 * Pause between AirKiss datagrams; with AIRKISS_SEND_MS at 20000 the loop sends at most about 2500
 * packets, and fewer once send time is added.
 */
val INTERVAL_MS: Number = 8
val TIMEOUT_GUIDE_MS: Number = 2000
val TIMEOUT_DATA_MS: Number = 4000
/**
 * 2000 + 4000 = 6000 ms.
 */
val TIMEOUT_TOTAL_MS: Number = TIMEOUT_GUIDE_MS + TIMEOUT_DATA_MS
val WAIT_UDP_RECEIVING_MS: Number = 20000
val WAIT_UDP_SENDING_MS: Number = 60000

// AirKiss 总发送时长。
val AIRKISS_SEND_MS: Number = 20000

// 查表用的 CRC8 多项式（低 8 位）。
val CRC_POLYNOM: Number = 0x8C

// Backoff delays (ms) for re-reading an unknown SSID.
val READ_RETRY_DELAYS: UTSArray<Number> = _uA(150, 400, 800)

// Same-process cache: last successfully read SSID/BSSID, returned on a later
// failed read so a transient getWiFiName still works. Expires after LAST_GOOD_TTL_MS.
var _lastGoodSsid = ""
var _lastGoodBssid = ""
var _lastGoodAt: Number = 0
/**
 * 300000 ms is five minutes; lastGoodSsid compares the age strictly, so an entry exactly 300000 ms
 * old is still returned.
 */
val LAST_GOOD_TTL_MS: Number = 300000

val ONE_DATA_LEN: Number = 3

// Minimum length of an ESPTouch device reply.
val RESULT_TOTAL_LEN: Number = 11

// ESPTouch guide-code DatagramPacket lengths.
val GC_LEN_0: Number = 515
val GC_LEN_1: Number = 514
val GC_LEN_2: Number = 513
val GC_LEN_3: Number = 512

/**
 * Rotated by getTargetHost through 1..100 for the multicast address; every sender shares it, so
 * concurrent senders interleave the sequence.
 */
var datagramCount: Number = 0

// Where ESPTouch and AirKiss datagrams go. Empty: the protocol's own addresses (255.255.255.255,
// or 234.k.k.k for ESPTouch multicast); a host such as "127.0.0.1" takes them all instead.
var provisionTargetHost = ""

val PERM_FINE = "android.permission.ACCESS_FINE_LOCATION"
val PERM_COARSE = "android.permission.ACCESS_COARSE_LOCATION"
val TAG = "MpptOpenExternal"

/**
 * Maps null to an empty string so later length checks never see null.
 */
fun orEmpty(v: String?): String {
    return if (v == null) "" else v
}

// 长度 / 下标辅助函数。
fun utsByteLen(buf: Uint8Array): Number {
    return buf.length
}

fun utsStrLen(text: String): Number {
    return text.length
}

fun utsCount(items: Any): Number {
    return (items as UTSArray<Any>).length
}

fun utsCharAt(text: String, index: Number): String {
    return text.charAt(index.toInt())
}

fun utsSubstrFrom(text: String, start: Number): String {
    return text.substring(start.toInt())
}

fun utsSubstr(text: String, start: Number, end: Number): String {
    return text.substring(start.toInt(), end.toInt())
}

/**
 * Builds the decimal byte CSVs used across the encoders: appendCsvInt of an empty string and 7
 * gives 7, then appending 8 gives 7,8.
 */
fun appendCsvInt(csv: String, value: Number): String {
    return if (csv.length == 0) value.toString(10) else csv + "," + value.toString(10)
}

/**
 * Counts commas plus one: an empty string gives 0 and 1,2,3 gives 3; an empty field still counts,
 * so 1,,3 also gives 3.
 */
fun csvIntCount(csv: String): Number {
    if (csv.length == 0) {
        return 0
    }
    var count: Number = 1
    var start: Number = 0
    while (true) {
        val index = csv.indexOf(",", start)
        if (index < 0) {
            return count
        }
        count += 1
        start = index + 1
    }
}

// 从 CSV（xx,xx,...）读第 index 个整数；越界返回 0。
fun readCsvIntAt(csv: String, index: Number): Number {
    // Skips index commas from the front, so each call is linear in index and the encoder loops
    // that call it per byte are quadratic. Example: index 1 on 10,20,30 finds the first comma at
    // 2, starts at 3 and parses 20.
    var start: Number = 0
    var i: Number = 0
    while (i < index) {
        val idx = csv.indexOf(",", start)
        if (idx < 0) {
            return 0
        }
        start = idx + 1
        i++
    }
    val end = csv.indexOf(",", start)
    if (end < 0) {
        // The last field has no trailing comma, so the rest of the string is parsed.
        return parseInt(utsSubstrFrom(csv, start))
    }
    return parseInt(utsSubstr(csv, start, end))
}

val startEsptouch: (options: StartEsptouchOptions, callback: (result: ProvisionResult) -> Unit) -> Unit = { options, callback ->
    val ssid = orEmpty(options.ssid)
    val pwd = orEmpty(options.pwd)
    val bssidOption = orEmpty(options.bssid)
    val broadcastOption: Number = options.broadcast ?: 1

    if (bssidOption.length == 0) {
        callback(ProvisionResult(CODE_FAIL, result = "missing bssid"))
    } else {
        val broadcast = !numberEquals(broadcastOption, 0)
        val runWith: (String, String, Number) -> Unit = { s, b, ipAddress ->
            startEsptouchTask(s, pwd, b, broadcast, ipAddress).then { r: EsptouchRunResult ->
                deliverEsptouchResult(r, callback)
            }.catch<Unit> { e: Any? ->
                callback(ProvisionResult(readRejectCode(e), result = "startEsptouch failed"))
            }
        }

        // 先读当前 WiFi；读不到时回退到传入的 ssid/bssid。
        readLinkedWifi().then { linked: LinkedWifiInfo ->
            val realSsid = if (linked.ssid.length > 0) linked.ssid else ssid
            // This branch only runs with a non-empty bssidOption, so the caller's BSSID is the one
            // passed on.
            val realBssid = if (bssidOption.length > 0) bssidOption else linked.bssid
            runWith(realSsid, realBssid, linked.ipAddress)
        }.catch<Unit> { e: Any? ->
            if (ssid.length > 0 && bssidOption.length > 0) {
                // The read failed: when the caller gave both SSID and BSSID, run with them and IP
                // 0; otherwise the read's own code and reason go to the callback, e.g.
                // CODE_NO_PERM for a missing location grant.
                runWith(ssid, bssidOption, 0)
            } else {
                callback(ProvisionResult(readRejectCode(e), result = readRejectResult(e, "startEsptouch failed")))
            }
        }
    }
}
/**
 * The three outcomes map to CODE_CANCEL, CODE_OK and CODE_FAIL; success from startAirkissTask only
 * means sending ran its full time, not that a device answered.
 */
val startAirkiss: (options: StartAirkissOptions, callback: (result: ProvisionResult) -> Unit) -> Unit = { options, callback ->
    startAirkissTask(orEmpty(options.ssid), orEmpty(options.pwd)).then { r: AirkissRunResult ->
        if (r.cancelled) {
            callback(ProvisionResult(CODE_CANCEL, result = "cancelled"))
        } else if (r.success) {
            callback(ProvisionResult(CODE_OK, result = "success"))
        } else {
            callback(ProvisionResult(CODE_FAIL, result = "startAirkiss failed"))
        }
    }
}
/**
 * Dispatches on type: exactly 2 runs ESPTouch, while null (treated as 1) and every other value run
 * AirKiss; bssid and broadcast are forwarded only on the ESPTouch path.
 */
val startConfig: (options: StartConfigOptions, callback: (result: ProvisionResult) -> Unit) -> Unit = { options, callback ->
    if (numberEquals(options.type ?: 1, 2)) {
        startEsptouch(
            StartEsptouchOptions(
                ssid = options.ssid,
                pwd = options.pwd,
                bssid = orEmpty(options.bssid),
                broadcast = options.broadcast ?: 1
            ),
            callback
        )
    } else {
        startAirkiss(StartAirkissOptions(ssid = options.ssid, pwd = options.pwd), callback)
    }
}
/**
 * Stops both protocols whichever one is running, and always reports CODE_OK, even when nothing was
 * active.
 */
val cancel: (callback: ((result: ProvisionResult) -> Unit)?) -> Unit = { callback ->
    cancelActiveEsptouch()
    cancelActiveAirkiss()
    callback?.invoke(ProvisionResult(CODE_OK, result = "success"))
}
/**
 * Reports CODE_OK whether or not the settings screen opened, since openAppSettings swallows its
 * own errors.
 */
val goAppSettingPage: (callback: ((result: ProvisionResult) -> Unit)?) -> Unit = { callback ->
    openAppSettings()
    callback?.invoke(ProvisionResult(CODE_OK, result = "success"))
}
/**
 * openLocationSettings falls back to the app details page on failure; the callback reports CODE_OK
 * either way.
 */
val goLocationSettingPage: (callback: ((result: ProvisionResult) -> Unit)?) -> Unit = { callback ->
    openLocationSettings()
    callback?.invoke(ProvisionResult(CODE_OK, result = "success"))
}
/**
 * Passes on the normalized SSID and BSSID from readLinkedWifi, which may be the cached last-good
 * pair; failures pass on the reject object's code and result.
 */
val getWifiName: (callback: (result: ProvisionResult) -> Unit) -> Unit = { callback ->
    readLinkedWifi().then { info: LinkedWifiInfo ->
        callback(ProvisionResult(CODE_OK, ssid = info.ssid, bssid = info.bssid, result = "success"))
    }.catch<Unit> { e: Any? ->
        callback(ProvisionResult(readRejectCode(e), result = readRejectResult(e, "getWiFiName failed")))
    }
}
/**
 * Same function under the other capitalization.
 */
val getWiFiName: (callback: (result: ProvisionResult) -> Unit) -> Unit = getWifiName
/**
 * Alias of cancel, so it also stops a running AirKiss task.
 */
val cancelEsptouch: (callback: ((result: ProvisionResult) -> Unit)?) -> Unit = cancel

/** Normalize SSID from Android WifiInfo (strip quotes, map unknown placeholders). */
fun normalizeSsid(raw: String): String {
    // Example: a WifiInfo value of Home wrapped in double quotes becomes Home. The placeholder
    // check runs after unquoting, so a quoted <unknown ssid> also maps to an empty string.
    var text = orEmpty(raw)
    val len = utsStrLen(text)
    if (len >= 2 && utsCharAt(text, 0) == "\"" && utsCharAt(text, len - 1) == "\"") {
        text = utsSubstr(text, 1, len - 1)
    }
    if (text == "<unknown ssid>" || text == "0x") {
        return ""
    }
    return text
}

/**
 * Throws UTSError when the app context is null; callers catch it, e.g. isPermissionGranted then
 * falls through to the Activity check.
 */
fun getContext(): Context {
    val ctx = UTSAndroid.getAppContext()
    if (ctx == null) {
        throw UTSError("no android context")
    }
    return ctx
}

/** Context check first; uni Activity permission API as fallback. */
fun isPermissionGranted(permission: String): Boolean {
    // Any exception on the context path, including getContext's no-context error, falls through to
    // the uni Activity check; no Activity or a second failure gives false.
    try {
        val ctx = getContext()
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    } catch (e: Throwable) {}
    try {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            return false
        }
        return UTSAndroid.checkSystemPermissionGranted(activity, _uA(permission))
    } catch (e: Throwable) {}
    return false
}

/** Permission check via app context, uni Activity permission API as fallback. */
fun isGranted(permission: String): Boolean {
    // Unlike isPermissionGranted, a null context goes straight to the Activity check without
    // throwing; this variant backs the precise, any-location and summary helpers.
    try {
        val ctx = UTSAndroid.getAppContext()
        if (ctx != null) {
            return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    } catch (e: Throwable) {}
    try {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            return false
        }
        return UTSAndroid.checkSystemPermissionGranted(activity, _uA(permission))
    } catch (e: Throwable) {
        return false
    }
}

/** Whether the precise-location grant is ready for WifiManager.connectionInfo. */
fun hasPreciseLocationPermission(): Boolean {
    // Only ACCESS_FINE_LOCATION counts, so a coarse-only grant returns false here.
    return isGranted(PERM_FINE)
}

/**
 * Either grant is enough: coarse only gives true here but false from hasPreciseLocationPermission.
 */
fun hasAnyLocationPermission(): Boolean {
    return isGranted(PERM_FINE) || isGranted(PERM_COARSE)
}

/** True when WifiInfo SSID is still a placeholder (empty, "unknown", or starting with "0x"). */
fun isUnknownSsid(raw: String): Boolean {
    // Matching is case-insensitive, so any SSID containing unknown counts, as does one starting
    // with 0x. Callers pass the raw WifiInfo value, so a quoted name starts with a quote and never
    // matches the 0x prefix.
    val text = raw.toLowerCase()
    if (text.length == 0) {
        return true
    }
    return text.indexOf("unknown") >= 0 || numberEquals(text.indexOf("0x"), 0)
}

/** Whether Android 位置服务 is on (GPS or network provider). */
fun isLocationServiceEnabled(): Boolean {
    // Throws when there is no context; snapshotWifi wraps the call and leaves locSvc false on
    // error.
    val ctx = getContext()
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

/** One WiFi read attempt snapshot for diagnostics (logcat grep MPPT_WIFI). */
fun snapshotWifi(): WifiReadSnapshot {
    // Every step is best effort: a failure leaves the constructor defaults in place and is noted
    // in error, and the snapshot is still logged and returned. readLinkedWifiAttempt uses its
    // flags for retry and reject decisions, and describeWifiReadState prints it.
    val snap = WifiReadSnapshot("", "", 0, -1, false, false, false, false, "none", "", "", Build.VERSION.SDK_INT)
    try {
        val ctx = getContext()
        snap.pkg = ctx.packageName
        snap.fine = isPermissionGranted(PERM_FINE)
        snap.coarse = isPermissionGranted(PERM_COARSE)
        try {
            snap.locSvc = isLocationServiceEnabled()
        } catch (eLoc: Throwable) {}
        // Prefer the activity's WifiManager, fall back to the application context.
        var manager: WifiManager? = null
        try {
            val activity = UTSAndroid.getUniActivity()
            if (activity != null) {
                manager = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
            }
        } catch (eAct: Throwable) {}
        try {
            if (manager == null) {
                manager = ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
            }
            // manager!! throws when neither context yielded a WifiManager; that lands in the
            // eDirect catch below.
            snap.wifiOn = manager!!.isWifiEnabled()
            val info = manager!!.getConnectionInfo()
            if (info != null) {
                snap.netId = info.getNetworkId()
                snap.ssid = orEmpty(info.getSSID())
                snap.bssid = orEmpty(info.getBSSID())
                snap.source = "connectionInfo"
                var ip = info.getIpAddress()
                if (ip == 0) {
                    // connectionInfo without an IP: take it from DhcpInfo.
                    val dhcp = manager!!.getDhcpInfo()
                    if (dhcp != null) {
                        ip = dhcp.ipAddress
                    }
                }
                // Kept as WifiInfo's raw int; readLinkedWifiAttempt passes it on in
                // LinkedWifiInfo.
                snap.ip = ip
            }
        } catch (eDirect: Throwable) {
            snap.error = "direct=" + eDirect
        }
        // Unknown SSID on API 29+: try the ConnectivityManager transport info.
        if (isUnknownSsid(snap.ssid) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the SSID is always replaced; a BSSID from connectionInfo is kept when present.
            val cap = ssidFromConnectivity(ctx)
            if (cap.ssid.length > 0) {
                snap.ssid = cap.ssid
                if (snap.bssid.length == 0) {
                    snap.bssid = cap.bssid
                }
                snap.source = cap.source
            }
        }
    } catch (e: Throwable) {
        // The ctx= prefix marks a failure outside the WifiManager step, e.g. getContext finding no
        // context.
        snap.error = "ctx=" + e
    }
    try {
        // Every snapshot is logged at error level under MPPT_WIFI; a logging failure is ignored.
        Log.e("MPPT_WIFI", "read " + describeSnap(snap))
    } catch (eLog: Throwable) {}
    return snap
}

/** Remember the last successful read for any-caller fallback within LAST_GOOD_TTL_MS. */
fun rememberGood(ssid: String, bssid: String) {
    // In the shown code this is called only after a read with a known, non-empty SSID; the
    // timestamp opens the TTL window that lastGoodSsid checks.
    _lastGoodSsid = ssid
    _lastGoodBssid = bssid
    _lastGoodAt = Date.now()
}

/** Return last good SSID if still within TTL, else "". */
fun lastGoodSsid(): String {
    if (_lastGoodSsid.length == 0) {
        return ""
    }
    // Example: stored at t=1000 and read at t=301001, the age is 300001, above 300000, so an empty
    // string is returned.
    if (Date.now() - _lastGoodAt > LAST_GOOD_TTL_MS) {
        return ""
    }
    return _lastGoodSsid
}

/** 轻量延时（毫秒），供读 WiFi 退让重试 */
fun delayMs(ms: Number): UTSPromise<Unit> {
    // Never rejects; the UTS runtime's setTimeout resolves with Unit after ms.
    return UTSPromise<Unit>({ resolve: (value: Unit) -> Unit, reject: (reason: Any?) -> Unit ->
        setTimeout({
            resolve(Unit)
        }, ms)
    })
}

/** Read linked WiFi with unknown-SSID backoff retries, then remembered-good fallback. */
fun readLinkedWifi(): UTSPromise<LinkedWifiInfo> {
    // Starting at attempt 0 leaves every READ_RETRY_DELAYS entry available.
    return readLinkedWifiAttempt(0)
}

/**
 * Reads the linked WiFi. An unknown SSID is retried with READ_RETRY_DELAYS while the
 * state looks usable; then it rejects with a reason code, or resolves with the last
 * good read if it is still within the TTL, otherwise rejects with code 2.
 */
fun readLinkedWifiAttempt(attempt: Number): UTSPromise<LinkedWifiInfo> {
    return UTSPromise<LinkedWifiInfo>({ resolve: (value: LinkedWifiInfo) -> Unit, reject: (reason: Any?) -> Unit ->
        val snap = snapshotWifi()
        // ssid is the unquoted form used in results, while unknown is judged on the raw value; a
        // raw SSID starting with 0x is unknown even though normalizeSsid only empties an exact 0x.
        val ssid = normalizeSsid(snap.ssid)
        val unknown = isUnknownSsid(snap.ssid)

        if (!unknown && ssid.length > 0) {
            val info = LinkedWifiInfo(ssid, normalizeBssid(snap.bssid), snap.ip)
            try {
                // The BSSID is normalized to lowercase colon form before being cached and
                // returned.
                rememberGood(ssid, normalizeBssid(snap.bssid))
                Log.e("MPPT_WIFI", "read-ok attempt=" + attempt.toString(10) + " " + describeSnap(snap))
            } catch (eOk: Throwable) {}
            resolve(info)
            return@UTSPromise
        }

        // Unknown SSID: only retry when underlying state looks usable (permission+locSvc+wifi on).
        val retryable = snap.fine && snap.locSvc && snap.wifiOn
        // attempt indexes READ_RETRY_DELAYS: attempts 0, 1 and 2 wait 150, 400 and 800 ms, and
        // attempt 3 falls through. The retry's outcome is forwarded, so the caller sees one
        // settlement.
        if (retryable && attempt < READ_RETRY_DELAYS.length) {
            delayMs(READ_RETRY_DELAYS[attempt]).then { _unused: Unit? ->
                readLinkedWifiAttempt(attempt + 1).then { info: LinkedWifiInfo ->
                    resolve(info)
                }.catch<Unit> { e: Any? ->
                    reject(e)
                }
            }
            return@UTSPromise
        }

        // Hard reject reasons (location permission / location service / WiFi state), checked
        // before the cache fallback so they are never masked by a cached read.
        if (!snap.fine && !snap.coarse) {
            // Neither grant gives CODE_NO_PERM; with coarse only, the next check also gives
            // CODE_NO_PERM with a different reason, because a fine grant is required.
            reject(_uO("code" to CODE_NO_PERM, "result" to "permission denied " + describeSnap(snap)))
            return@UTSPromise
        }
        if (!snap.fine) {
            reject(_uO("code" to CODE_NO_PERM, "result" to "need precise location " + describeSnap(snap)))
            return@UTSPromise
        }
        if (!snap.locSvc) {
            // Location service off gives CODE_LOCATION_OFF (9).
            reject(_uO("code" to CODE_LOCATION_OFF, "result" to "location service off " + describeSnap(snap)))
            return@UTSPromise
        }
        if (!snap.wifiOn) {
            // Wi-Fi radio off gives CODE_NOT_WIFI (7).
            reject(_uO("code" to CODE_NOT_WIFI, "result" to "wifi inactive " + describeSnap(snap)))
            return@UTSPromise
        }

        // Everything looks enabled yet SSID is unknown: try last good.
        val fallback = lastGoodSsid()
        if (fallback.length > 0) {
            try {
                Log.e("MPPT_WIFI", "read-fallback-cache ssid=" + fallback + " age=" + (Date.now() - _lastGoodAt).toString(10) + "ms " + describeSnap(snap))
            } catch (eFb: Throwable) {}
            resolve(LinkedWifiInfo(fallback, _lastGoodBssid, snap.ip))
            return@UTSPromise
        }

        // No cache either: CODE_FAIL, with the snapshot in the reason for diagnosis.
        reject(_uO("code" to CODE_FAIL, "result" to "ssid unknown " + describeSnap(snap)))
    })
}

/** Diagnostic line for a snapshot (concise enough for WebUI log rows). */
fun describeSnap(s: WifiReadSnapshot): String {
    // The IP is not printed, and err= is appended only when an error was recorded.
    return "pkg=" + s.pkg + " sdk=" + s.sdk.toString(10) + " fine=" + s.fine + " coarse=" + s.coarse + " locSvc=" + s.locSvc + " wifiOn=" + s.wifiOn + " netId=" + s.netId.toString(10) + " ssid=" + s.ssid + " bssid=" + s.bssid + " src=" + s.source + (if (s.error.length > 0) " err=" + s.error else "")
}

/** Try active network + all networks, return first named SSID with capability source. */
fun ssidFromConnectivity(ctx: Context): CapsSsid {
    // Any exception, including a failed WifiInfo cast in ssidFromCaps, ends the whole search with
    // the empty result, so later networks are not examined.
    val empty = CapsSsid("", "", "")
    try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.getActiveNetwork()
        if (active != null) {
            val r = ssidFromCaps(cm.getNetworkCapabilities(active))
            if (r.ssid.length > 0) {
                return r
            }
        }
        val networks = cm.getAllNetworks()
        var i: Number = 0
        while (i < networks.size) {
            val r2 = ssidFromCaps(cm.getNetworkCapabilities(networks[i.toInt()]))
            i++
            if (r2.ssid.length > 0) {
                return r2
            }
        }
    } catch (e: Throwable) {}
    return empty
}

/**
 * getTransportInfo needs API 29, and snapshotWifi only takes this path on Q and above. The SSID
 * returned is still raw, possibly quoted; readLinkedWifiAttempt normalizes it later.
 */
fun ssidFromCaps(caps: NetworkCapabilities?): CapsSsid {
    val empty = CapsSsid("", "", "")
    if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return empty
    }
    val wi = caps.getTransportInfo() as WifiInfo
    val ssid = orEmpty(wi.getSSID())
    if (!isUnknownSsid(ssid)) {
        return CapsSsid(ssid, orEmpty(wi.getBSSID()), "transportInfo")
    }
    return empty
}

/** Whether Wi-Fi read-capability permission is already granted (no dialog). */
fun hasWifiPermission(): Boolean {
    return hasPreciseLocationPermission()
}

/** One-line permission summary for WebUI logs / diag. */
fun describeWifiPermissionState(): String {
    return "fine=" + isGranted(PERM_FINE) + " coarse=" + isGranted(PERM_COARSE)
}

/**
 * Open location-service settings (Android 位置服务) directly.
 * Falls back to app detail settings if ACTION_LOCATION_SOURCE_SETTINGS cannot start.
 */
fun openLocationSettings() {
    // NEW_TASK is required because the app context is not an Activity; any failure, such as no
    // handler for the action, falls back to the app details page.
    try {
        val ctx = getContext()
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    } catch (e: Throwable) {
        openAppSettings()
    }
}

/** Open app detail settings page (manual permission / location toggle). */
fun openAppSettings() {
    try {
        val ctx = getContext()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: URI selects this app's own details page.
        intent.setData(Uri.parse("package:" + ctx.getPackageName()))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    } catch (e: Throwable) {}
}

/**
 * Callback-style permission flow: requests fine + coarse location through the uni Activity.
 * onResult(preciseReady, asked) fires once; preciseReady is re-read after the request.
 */
fun requestWifiPermission(onResult: (preciseReady: Boolean, asked: Boolean) -> Unit) {
    // done stops the grant callback, the deny callback, or an exception after one of them, from
    // reporting twice. preciseReady is re-read, so a coarse-only grant reports false. The second
    // argument is false on early exits (no Activity, already granted, error) and on a grant, and
    // carries doNotAskAgain on a denial.
    var done = false
    // 回调可能多次触发：统一收口，只回调一次，并重新读取实际授权。
    val finish: (Boolean) -> Unit = { asked ->
        if (!done) {
            done = true
            onResult(hasPreciseLocationPermission(), asked)
        }
    }
    try {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            finish(false)
            return
        }
        // Already precise: no dialog is shown, and the result is true, false.
        if (hasPreciseLocationPermission()) {
            finish(false)
            return
        }
        UTSAndroid.requestSystemPermission(
            activity,
            _uA(PERM_FINE, PERM_COARSE),
            { _allRight, _grantedList ->
                finish(false)
            },
            { doNotAskAgain, _deniedList ->
                finish(doNotAskAgain)
            }
        )
    } catch (e: Throwable) {
        finish(false)
    }
}

/** Uni Activity if available, otherwise the app context. */
fun activityOrAppContext(): Context? {
    // Returns the Activity when there is one, otherwise the app context, or null when that lookup
    // throws.
    try {
        val activity = UTSAndroid.getUniActivity()
        if (activity != null) {
            return activity
        }
    } catch (e: Throwable) {}
    try {
        return UTSAndroid.getAppContext()
    } catch (e: Throwable) {
        return null
    }
}

/** Open url with an external browsable activity. */
fun openExternalUrl(url: String): Boolean {
    // Whitespace-only input returns false without starting anything. Uri.parse accepts any string,
    // so a bad URL fails only at startActivity, for example when nothing handles it; that is
    // logged and returns false.
    val target = url.trim()
    if (target.length == 0) {
        return false
    }
    val ctx = activityOrAppContext()
    if (ctx == null) {
        Log.w(TAG, "no context")
        return false
    }
    try {
        val uri = Uri.parse(target)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Required when ctx is the application context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return true
    } catch (e: Throwable) {
        Log.w(TAG, "openExternalUrl failed: " + target + " " + e)
        return false
    }
}

/** Reject code from a UTSJSONObject or ProvisionReject; CODE_FAIL otherwise. */
fun readRejectCode(err: Any?): Number {
    // Tries each form in turn, catching every failed cast: first a UTSJSONObject with a numeric
    // code, such as the objects readLinkedWifiAttempt rejects with, then a ProvisionReject. Null,
    // any other type or a missing code gives CODE_FAIL (2).
    if (err == null) {
        return CODE_FAIL
    }
    try {
        val code = (err as UTSJSONObject).getNumber("code")
        if (code != null) {
            return code
        }
    } catch (e: Throwable) {}
    try {
        val reject = err as ProvisionReject
        if (reject.code != null) {
            return reject.code as Number
        }
    } catch (e: Throwable) {}
    return CODE_FAIL
}

/** Reject message from a UTSJSONObject or ProvisionReject; fallback otherwise. */
fun readRejectResult(err: Any?, fallback: String): String {
    // An empty result string on a UTSJSONObject is skipped in favour of fallback, while a
    // ProvisionReject's non-null result is returned even when empty.
    if (err != null) {
        try {
            val text = (err as UTSJSONObject).getString("result")
            if (text != null && text.length > 0) {
                return text
            }
        } catch (e: Throwable) {}
        try {
            val reject = err as ProvisionReject
            if (reject.result != null) {
                return reject.result as String
            }
        } catch (e: Throwable) {}
    }
    return fallback
}

fun deliverEsptouchResult(result: EsptouchRunResult, callback: (result: ProvisionResult) -> Unit) {
    // Checked in the order cancelled, then success, then failure. Every other failure, including a
    // worker exception caught in startEsptouchTask, is reported as CODE_TIMEOUT, with its debugMsg
    // when one is set.
    if (result.cancelled) {
        callback(ProvisionResult(CODE_CANCEL, result = "cancelled"))
        return
    }
    if (result.success) {
        val res = ProvisionResult(CODE_OK, result = "success")
        if (result.bssid != null) {
            res.bssid = result.bssid as String
        }
        if (result.ip != null) {
            res.ip = result.ip as String
        }
        callback(res)
        return
    }
    callback(ProvisionResult(CODE_TIMEOUT, result = if (result.debugMsg != null) result.debugMsg as String else "timeout"))
}

/** Acquire a Wi-Fi multicast lock; returns null when it cannot be acquired. */
fun acquireMulticastLock(): WifiManager.MulticastLock? {
    // The lock is reference counted, so each acquire needs exactly one release; startEsptouchTask
    // releases it in its finally block. Android Wi-Fi may filter incoming multicast packets while
    // no such lock is held.
    val ctx = UTSAndroid.getAppContext() ?: return null
    try {
        val wm = ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = wm.createMulticastLock("mppt-wifi-provision")
        lock.setReferenceCounted(true)
        lock.acquire()
        return lock
    } catch (e: Throwable) {
        return null
    }
}

/** Release the multicast lock if held. Safe to call with null. */
fun releaseMulticastLock(lock: WifiManager.MulticastLock?) {
    if (lock == null) {
        return
    }
    try {
        // Releasing a reference-counted lock more often than it was acquired throws; that
        // exception is swallowed.
        lock.release()
    } catch (e: Throwable) {}
}

/**
 * 把 UDP socket 绑到 Wi-Fi transport 的网络；找不到则绑到 active network。
 * 任何异常静默忽略。
 */
fun bindDatagramSocketToActiveNetwork(socket: DatagramSocket) {
    // A bound socket sends through that network even when another network is the default. A bind
    // exception on a Wi-Fi network stops the search and falls back to the active network; with no
    // app context nothing is bound.
    try {
        val appCtx = UTSAndroid.getAppContext() ?: return
        val cm = appCtx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 优先找 TRANSPORT_WIFI 的网络；找不到就退到 active network。
        val all = cm.getAllNetworks()
        var i: Number = 0
        while (i < all.size) {
            try {
                val nw = all[i.toInt()]
                val caps = cm.getNetworkCapabilities(nw)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    nw.bindSocket(socket)
                    return
                }
            } catch (eBind: Throwable) {
                break
            }
            i++
        }
        val active = cm.getActiveNetwork()
        if (active != null) {
            active.bindSocket(socket)
        }
    } catch (e: Throwable) {}
}

fun sleepMs(ms: Number) {
    // Blocks the calling thread.
    Thread.sleep(ms.toLong())
}

/**
 * ESPTouch / AirKiss 发包目标：provisionTargetHost 非空时用它；广播时用 255.255.255.255；
 * 否则轮询 234.x.x.x 多播（x 为 1..100）。
 */
fun getTargetHost(broadcast: Boolean): String {
    if (provisionTargetHost.length > 0) {
        return provisionTargetHost
    }
    if (broadcast) {
        return "255.255.255.255"
    }
    datagramCount = (datagramCount % 100) + 1
    return "234." + datagramCount.toString(10) + "." + datagramCount.toString(10) + "." + datagramCount.toString(10)
}

fun toUnsignedByte(value: Byte): Number {
    // Example: byte -1 (0xFF) gives 255, and 0x7F stays 127.
    val number = value.toInt()
    return if (number < 0) number + 256 else number
}

/** 把数据包里 [offset, offset+count) 的字节转成小写 hex（逐字节补零），用于 BSSID。 */
fun parseBssidFromByteArray(data: ByteArray, offset: Number, count: Number): String {
    val parts = UTSArray<String>()
    var i: Number = 0
    while (i < count) {
        // Example: byte 0x0A gives a, padded to 0a; six bytes give a 12-digit BSSID with no
        // colons.
        val text = (toUnsignedByte(data[(offset + i).toInt()]).toString(16))
        if (text.length == 1) {
            parts.push("0" + text)
        } else {
            parts.push(text)
        }
        i++
    }
    return parts.join("")
}

/** 把数据包里 [offset, offset+count) 的字节转成点分十进制 IP。 */
fun parseInetAddrFromByteArray(data: ByteArray, offset: Number, count: Number): String {
    val parts = UTSArray<String>()
    var i: Number = 0
    while (i < count) {
        // Example: bytes C0 A8 01 05 give 192.168.1.5.
        parts.push((toUnsignedByte(data[(offset + i).toInt()]).toString(10)))
        i++
    }
    return parts.join(".")
}

/**
 * 解析 ESPTouch 设备回包：data[0] 为校验字节，data[1..6] 为 BSSID，data[7..10] 为设备 IP。
 * 长度不足或校验不匹配返回 null。
 */
fun parseEsptouchListenData(data: ByteArray, len: Number, expectOneByte: Number): EsptouchRunResult? {
    // Example: an 11-byte reply whose data[0] equals expectOneByte yields success with the BSSID
    // from bytes 1..6 and the IP from bytes 7..10; bytes past the eleventh are ignored.
    if (len.toInt() < RESULT_TOTAL_LEN) {
        return null
    }
    val token = toUnsignedByte(data[0])
    if (!numberEquals(token, expectOneByte)) {
        return null
    }
    val bssid = parseBssidFromByteArray(data, 1, 6)
    val ip = parseInetAddrFromByteArray(data, 7, 4)
    return EsptouchRunResult(true, false, bssid, ip)
}

/** len 字节全 '1' 的内容包。 */
fun genSpecByteArray(len: Number): ByteArray {
    // Only the array's length carries information; every byte is 0x31.
    val bytes = ByteArray(len.toInt())
    var i: Number = 0
    while (i < len) {
        bytes[i.toInt()] = 0x31
        i++
    }
    return bytes
}

fun readDcLengthAt(csv: String, index: Number): Number {
    // Reads one datum-code length from the CSV; an index past the end gives 0.
    return readCsvIntAt(csv, index)
}

fun failResult(cancelled: Boolean, debugMsg: String? = null): EsptouchRunResult {
    // debugMsg is set only when non-empty, so deliverEsptouchResult falls back to timeout for null
    // or empty input.
    val result = EsptouchRunResult(false, cancelled)
    if (debugMsg != null && debugMsg.length > 0) {
        result.debugMsg = debugMsg
    }
    return result
}

fun cancelActiveEsptouch() {
    // Locked like the worker's clear below, so neither can null the handle between the other's
    // check and use.
    synchronized(EsptouchRunner::class.java) {
        if (activeRunner != null) {
            activeRunner!!.cancel()
            activeRunner = null
        }
    }
}

/** 在工作线程执行一次 ESPTouch，结果在主线程 resolve。 */
fun startEsptouchTask(ssid: String, password: String, bssid: String, broadcast: Boolean, ipAddress: Number): UTSPromise<EsptouchRunResult> {
    return UTSPromise<EsptouchRunResult>({ resolve: (value: EsptouchRunResult) -> Unit, reject: (reason: Any?) -> Unit ->
        cancelActiveEsptouch()
        val runner = EsptouchRunner()
        activeRunner = runner
        // The blocking socket work runs on a new thread. The promise only resolves, never rejects,
        // and failures arrive as a result with success false.
        Thread {
            var result = failResult(false)
            var lock: WifiManager.MulticastLock? = null
            try {
                lock = acquireMulticastLock()
                // The lock is taken inside try, so a runner exception still reaches the release in
                // finally.
                result = runner.run(ssid, password, bssid, broadcast, ipAddress)
            } catch (e: Throwable) {
                result = failResult(false, "worker:" + e)
            } finally {
                releaseMulticastLock(lock)
                synchronized(EsptouchRunner::class.java) {
                    // Cleared only when no later start has replaced it, so a newer run stays
                    // cancellable.
                    if (activeRunner == runner) {
                        activeRunner = null
                    }
                }
            }
            // Resolved on the main thread, so then-handlers and user callbacks run there.
            runOnMainThread {
                resolve(result)
            }
        }.start()
    })
}

/** AirKiss 包长序列：4 个引导长度后，每个数据字节 v 重复 v+1 次，长度为 40 + (i % 4) + v。 */
fun buildAirkissPacketLengths(random: Number, ssid: String, password: String): UTSArray<Number> {
    // The values are key, SSID length, password length, the SSID bytes, the password bytes, then
    // key again. Example: key 5, SSID ab and an empty password give values 5,2,0,97,98,5. After
    // 515..512 come 45 six times, 43 three times, 42 once, 140 ninety-eight times, 138 ninety-nine
    // times and 46 six times. Lengths are masked to 8 bits, so lengths above 255 bytes wrap.
    val ssidByteCsv = getUtf8ByteCsv(ssid)
    val pwdByteCsv = getUtf8ByteCsv(orEmpty(password))
    val values = UTSArray<Number>()
    val result = UTSArray<Number>()
    val key = random and 0xFF
    val ssidLen = csvIntCount(ssidByteCsv)
    val pwdLen = csvIntCount(pwdByteCsv)
    values.push(key)
    values.push(ssidLen and 0xFF)
    values.push(pwdLen and 0xFF)
    var k: Number = 0
    while (k < ssidLen) {
        values.push(readCsvIntAt(ssidByteCsv, k) and 0xFF)
        k += 1
    }
    k = 0
    while (k < pwdLen) {
        values.push(readCsvIntAt(pwdByteCsv, k) and 0xFF)
        k += 1
    }
    values.push(key)
    result.push(515)
    result.push(514)
    result.push(513)
    result.push(512)
    val count = utsCount(values)
    var i: Number = 0
    while (i < count) {
        val entryValue = values[i] and 0xFF
        val repeat = entryValue + 1
        val base = 40 + (i % 4)
        var j: Number = 0
        while (j < repeat) {
            result.push(base + entryValue)
            j += 1
        }
        i += 1
    }
    return result
}

fun randomAirkissKey(): Number {
    // floor(random * 256) is at most 255, so every key from 0 to 255 is possible.
    return Math.floor(Math.random() * 256) and 0xFF
}

fun cancelActiveAirkiss() {
    // Sets whichever flag is current; startAirkissTask swaps in a fresh flag afterwards, so a
    // cancel reaches only the worker running at that moment.
    activeAirkissCancelled.set(true)
}

/** 在工作线程广播 AirKiss 包，直到超时或取消；结果在主线程 resolve。 */
fun startAirkissTask(ssid: String, password: String): UTSPromise<AirkissRunResult> {
    return UTSPromise<AirkissRunResult>({ resolve: (value: AirkissRunResult) -> Unit, reject: (reason: Any?) -> Unit ->
        // A worker still sending is stopped; the new one watches a flag of its own.
        cancelActiveAirkiss()
        val cancelFlag = AtomicBoolean(false)
        // Published before the thread starts, so cancelActiveAirkiss can reach this worker.
        activeAirkissCancelled = cancelFlag
        Thread {
            var socket: DatagramSocket? = null
            try {
                val key = randomAirkissKey()
                // AirKissEncoder supplies the length pattern, which the loop below repeats
                // cyclically.
                val packetLengths = AirKissEncoder(key, ssid, orEmpty(password)).getPacketLengths()
                val patternCount = utsCount(packetLengths)
                socket = DatagramSocket()
                socket.setBroadcast(true)
                val target = InetAddress.getByName(getTargetHost(true))
                val startedAt = Date.now()
                var packetIndex: Number = 0
                // Stops on cancel or once AIRKISS_SEND_MS (20000 ms) has passed since the loop
                // began, sleeping INTERVAL_MS after each send.
                while (!cancelFlag.get() && (Date.now() - startedAt) < AIRKISS_SEND_MS) {
                    val dataLength = packetLengths[packetIndex % patternCount].toInt()
                    val pkt = ByteArray(dataLength)
                    var b: Number = 0
                    while (b < dataLength) {
                        pkt[b.toInt()] = 0x31
                        b++
                    }
                    socket.send(DatagramPacket(pkt, dataLength, target, AIRKISS_PORT.toInt()))
                    packetIndex++
                    Thread.sleep(INTERVAL_MS.toLong())
                }
                // Read once on the worker, so the result matches why the loop stopped; running out
                // the time without a cancel counts as success, and no device reply is awaited.
                val cancelled = cancelFlag.get()
                runOnMainThread {
                    if (cancelled) {
                        resolve(AirkissRunResult(false, true))
                    } else {
                        resolve(AirkissRunResult(true, false))
                    }
                }
            } catch (e: Throwable) {
                // Any failure, e.g. creating the socket or resolving the target host, resolves as
                // neither success nor cancelled, which startAirkiss maps to CODE_FAIL.
                runOnMainThread {
                    resolve(AirkissRunResult(false, false))
                }
            } finally {
                try {
                    socket?.close()
                } catch (eClose: Throwable) {}
            }
        }.start()
    })
}

/** CRC8 查表项：对 dividend 的低 8 位按 CRC_POLYNOM 做 8 次右移异或。 */
fun crc8TableEntry(dividend: Number): Number {
    // Example: dividend 1 ends at 0x5E after the eight rounds. The remainder never exceeds 0xFF,
    // so the final mask changes nothing.
    var remainder = dividend and 0xFF
    var bit: Number = 0
    while (bit < 8) {
        if (!numberEquals(remainder and 0x01, 0)) {
            remainder = (remainder ushr 1) xor CRC_POLYNOM
        } else {
            remainder = remainder ushr 1
        }
        bit++
    }
    return remainder and 0xFFFF
}

fun convertByte2Uint8(b: Number): Number {
    return b and 0xFF
}

fun splitU8HexPair(uint8: Number): U8HexPair {
    // Example: 0xA7 gives the text a7, so high 10 and low 7; 0x05 gives the text 5, so high 0 and
    // low 5.
    val text = uint8.toString(16)
    var high: Number = 0
    var low: Number = 0
    if (utsStrLen(text) > 1) {
        high = parseInt(utsSubstr(text, 0, 1), 16)
        low = parseInt(utsSubstr(text, 1, 2), 16)
    } else {
        low = parseInt(utsSubstrFrom(text, 0), 16)
    }
    return U8HexPair(high = high, low = low)
}

fun combine2bytesToOne(high: Number, low: Number): Number {
    // Example: high 0xA and low 0x7 give 0xA7; each argument is masked to its low nibble first.
    return (((high and 0x0F) shl 4) or (low and 0x0F))
}

/**
 * Example: 0x01 and 0x23 give 0x0123 = 291; both inputs are masked to 8 bits first.
 */
fun combine2bytesToU16(high: Number, low: Number): Number {
    val h = convertByte2Uint8(high)
    val l = convertByte2Uint8(low)
    return ((h shl 8) or l)
}

/** UTF-8 bytes of text as a decimal CSV (surrogate pairs combined). */
fun getUtf8ByteCsv(text: String): String {
    // Walks the UTF-16 units and encodes each code point. Examples: é (U+00E9) gives 195,169, and
    // the pair D83D DE00 combines to U+1F600 and gives 240,159,152,128. A high surrogate with no
    // low one after it is encoded on its own as three bytes, and empty text gives an empty CSV.
    var csv = ""
    var i: Number = 0
    val len = utsStrLen(text)
    while (i < len) {
        var code: Number = 0
        val c = text.charCodeAt(i)
        if (c != null) {
            code = c
        }
        if (code >= 0xD800 && code <= 0xDBFF && i + 1 < len) {
            var low: Number = 0
            val c2 = text.charCodeAt(i + 1)
            if (c2 != null) {
                low = c2
            }
            if (low >= 0xDC00 && low <= 0xDFFF) {
                code = 0x10000 + ((code - 0xD800) shl 10) + (low - 0xDC00)
                i++
            }
        }
        if (code < 0x80) {
            csv = appendCsvInt(csv, code)
        } else if (code < 0x800) {
            csv = appendCsvInt(csv, 0xC0 or (code shr 6))
            csv = appendCsvInt(csv, 0x80 or (code and 0x3F))
        } else if (code < 0x10000) {
            csv = appendCsvInt(csv, 0xE0 or (code shr 12))
            csv = appendCsvInt(csv, 0x80 or ((code shr 6) and 0x3F))
            csv = appendCsvInt(csv, 0x80 or (code and 0x3F))
        } else {
            csv = appendCsvInt(csv, 0xF0 or (code shr 18))
            csv = appendCsvInt(csv, 0x80 or ((code shr 12) and 0x3F))
            csv = appendCsvInt(csv, 0x80 or ((code shr 6) and 0x3F))
            csv = appendCsvInt(csv, 0x80 or (code and 0x3F))
        }
        i++
    }
    return csv
}

fun createDcBuildState(): DcBuildState {
    return DcBuildState("", 0, 0, false)
}

/** 把一个 datum-code 长度追加到 dcLengthText（逗号分隔）并计数。 */
fun dcAppendDCLength(state: DcBuildState, value: Number) {
    // Example: appending 45 and then 299 yields the text 45,299 and a count of 2.
    if (state.dcLengthCount > 0) {
        state.dcLengthText = state.dcLengthText + ","
    }
    state.dcLengthText = state.dcLengthText + value.toString(10)
    state.dcLengthCount += 1
}

// 两个值配成一组：(high << 8 | low) + 40 作为一个长度写入。
fun dcAppendFlat(state: DcBuildState, value: Number) {
    // Values arrive in pairs: the first is held in pendingHigh and the second completes the
    // length. Example: 1 then 3 gives (1 << 8 | 3) + 40 = 299.
    if (!state.hasPendingHigh) {
        state.pendingHigh = value
        state.hasPendingHigh = true
        return
    }
    val low = combine2bytesToU16(state.pendingHigh, value) + 40
    state.hasPendingHigh = false
    dcAppendDCLength(state, low)
}

/**
 * Always appends six flat values, so each call adds exactly three lengths and leaves
 * hasPendingHigh as it found it. The lengths are the CRC-high/data-high byte + 40, then 256 +
 * index + 40, then the CRC-low/data-low byte + 40. Only the middle one falls in 296..551; e.g.
 * index 3 gives 299.
 */
fun dcAppendCode(state: DcBuildState, u8: Number, index: Number) {
    val dataNibbles = splitU8HexPair(u8)
    // CRC8 覆盖数据字节与其序号，高/低半字节分别与数据的高/低半字节组合。
    val crc = CRC8()
    crc.updateByte(u8 and 0xFF)
    crc.updateByte(index and 0xFF)
    val crcNibbles = splitU8HexPair(crc.getValue())
    val idx = index and 0xFF
    dcAppendFlat(state, 0)
    dcAppendFlat(state, combine2bytesToOne(crcNibbles.high, dataNibbles.high))
    dcAppendFlat(state, 1)
    dcAppendFlat(state, idx)
    dcAppendFlat(state, 0)
    dcAppendFlat(state, combine2bytesToOne(crcNibbles.low, dataNibbles.low))
}

/**
 * One iteration of buildDatumCodeLengths's tail loop: a BSSID byte when the slot is
 * 5 + 4 * bssidIdx, otherwise the next IP, password or SSID byte.
 * Returns false when nothing is left (guards the while against an infinite loop).
 */
fun dcAppendOneTailSlot(
    state: DcBuildState,
    tailState: TailBuildState,
    apSsid: String,
    apPassword: String,
    ipBytes: String,
    apBssid: String,
    ipLen: Number,
    apPwdLen: Number,
    apSsidLen: Number,
    apBssidLen: Number,
    totalLen: Number
): Boolean {
    // Code indices stay contiguous whatever the slot order: header 0..4, IP bytes from 5, password
    // after IP, SSID after password, BSSID from totalLen. Example: starting from slot 0 with 4 IP,
    // 8 password, 4 SSID and 6 BSSID bytes, slots 0..4 carry the IP bytes and password byte 0,
    // slot 5 carries BSSID 0 and slot 9 BSSID 1; BSSID indices are 21..26.
    val bssidStart: Number = 5
    // A BSSID byte takes priority whenever slot equals 5 + 4 * bssidIdx, so BSSID byte k lands at
    // slot 5 + 4k; once the other bytes are used up, the rest follow at the end. Its code index is
    // totalLen + k.
    if (tailState.bssidIdx < apBssidLen && (numberEquals(tailState.slot, bssidStart + 4 * tailState.bssidIdx) || tailState.tailIdx >= ipLen + apPwdLen + apSsidLen)) {
        val u8code = convertByte2Uint8(readCsvIntAt(apBssid, tailState.bssidIdx))
        dcAppendCode(state, u8code, totalLen + tailState.bssidIdx)
        tailState.bssidIdx += 1
        tailState.slot += 1
        return true
    } else if (tailState.tailIdx < ipLen) {
        val u8code = convertByte2Uint8(readCsvIntAt(ipBytes, tailState.tailIdx))
        dcAppendCode(state, u8code, tailState.tailIdx + 5)
        tailState.tailIdx += 1
        tailState.slot += 1
        return true
    } else if (tailState.tailIdx < ipLen + apPwdLen) {
        val iPwd = tailState.tailIdx - ipLen
        val u8code = convertByte2Uint8(readCsvIntAt(apPassword, iPwd))
        dcAppendCode(state, u8code, iPwd + 5 + ipLen)
        tailState.tailIdx += 1
        tailState.slot += 1
        return true
    } else if (tailState.tailIdx < ipLen + apPwdLen + apSsidLen) {
        val iSsid = tailState.tailIdx - ipLen - apPwdLen
        val u8code = convertByte2Uint8(readCsvIntAt(apSsid, iSsid))
        dcAppendCode(state, u8code, iSsid + 5 + ipLen + apPwdLen)
        tailState.tailIdx += 1
        tailState.slot += 1
        return true
    }
    return false
}

/**
 * All four arguments are read as decimal byte CSVs. Five header codes come first: index 0
 * totalLen, 1 the password length, 2 the CRC8 of the SSID bytes, 3 the CRC8 of the BSSID bytes, 4
 * an XOR of those values and every IP, password and SSID byte. Example: 4 IP, 8 password, 4 SSID
 * and 6 BSSID bytes give totalLen 21 and 27 codes, so 81 lengths.
 */
fun buildDatumCodeLengths(apSsid: String, apBssid: String, apPassword: String, ipBytes: String): DcBuildState {
    val cntDataFirst: Number = 5
    val state = createDcBuildState()
    // Serves both as the first header index and as the XOR seed, so ttl1 equals totalLen.
    val total: Number = 0
    val cntPwd = csvIntCount(apPassword)
    val crc = CRC8()
    crc.updateByteCsv(apSsid)
    val crcLowSsid = crc.getValue()
    // Reset between the two sums so the BSSID CRC does not include the SSID bytes.
    crc.reset()
    crc.updateByteCsv(apBssid)
    val crcLowBssid = crc.getValue()
    val cntSsid = csvIntCount(apSsid)
    val cntIp = csvIntCount(ipBytes)
    val cntBss = csvIntCount(apBssid)
    val totalLen = cntDataFirst + cntIp + cntPwd + cntSsid
    dcAppendCode(state, totalLen, total)
    val ttl1 = total xor totalLen
    dcAppendCode(state, cntPwd, 1)
    val ttl2 = ttl1 xor cntPwd
    dcAppendCode(state, crcLowSsid, 2)
    val ttl3 = ttl2 xor crcLowSsid
    dcAppendCode(state, crcLowBssid, 3)
    var ttl = ttl3 xor crcLowBssid
    var k: Number = 0
    while (k < cntIp) {
        ttl = ttl xor convertByte2Uint8(readCsvIntAt(ipBytes, k))
        k += 1
    }
    k = 0
    while (k < cntPwd) {
        ttl = ttl xor convertByte2Uint8(readCsvIntAt(apPassword, k))
        k += 1
    }
    k = 0
    while (k < cntSsid) {
        ttl = ttl xor convertByte2Uint8(readCsvIntAt(apSsid, k))
        k += 1
    }
    dcAppendCode(state, ttl, 4)
    // 其余字节（IP、密码、SSID，中间穿插 BSSID）逐槽追加。
    val tailState = TailBuildState()
    // Runs until every IP, password, SSID and BSSID byte has been emitted exactly once.
    while ((tailState.tailIdx < cntIp + cntPwd + cntSsid) || (tailState.bssidIdx < cntBss)) {
        if (!dcAppendOneTailSlot(state, tailState, apSsid, apPassword, ipBytes, apBssid, cntIp, cntPwd, cntSsid, cntBss, totalLen)) {
            break
        }
    }
    return state
}

/** datum-code 长度序列（dcLengthText）及其个数。 */
fun buildEsptouchDcInfo(apSsid: String, apBssid: String, apPassword: String, ipBytes: String): EsptouchDcInfo {
    val state = buildDatumCodeLengths(apSsid, apBssid, apPassword, ipBytes)
    return EsptouchDcInfo(state.dcLengthText, state.dcLengthCount)
}

// 把归一化后的 bssid 解析为 6 字节 CSV（逐字节 hex→十进制）。
fun parseBssid2byteCsv(bssid: String): String {
    // Example: AA:bb:0C:1:2:3 becomes 170,187,12,1,2,3. Missing or empty parts become 0, so an
    // empty bssid gives 0,0,0,0,0,0. Exactly six fields are read, and anything after a sixth colon
    // is ignored.
    val normalized = normalizeBssid(bssid)
    var csv = ""
    var start: Number = 0
    val len = utsStrLen(normalized)
    var i: Number = 0
    while (i < 6) {
        var sep: Number = -1
        var k: Number = start
        while (k < len) {
            if (utsCharAt(normalized, k) == ":") {
                sep = k
                break
            }
            k++
        }
        var part: String
        if (sep < 0) {
            part = utsSubstrFrom(normalized, start)
            start = len
        } else {
            part = utsSubstr(normalized, start, sep)
            start = sep + 1
        }
        var byteVal: Number = 0
        if (utsStrLen(part) > 0) {
            byteVal = parseInt(part, 16) and 0xFF
        }
        csv = appendCsvInt(csv, byteVal)
        i++
    }
    return csv
}

// Android WifiInfo 的 int IP（低字节在前）转成 4 字节 CSV。
fun androidWifiIpToByteCsv(ip: Number): String {
    // Example: 16885952 (0x0101A8C0) becomes 192,168,1,1. A negative int is first shifted by 2^32,
    // so the divisions see its unsigned value.
    var value = ip
    if (value < 0) {
        value += 4294967296
    }
    var csv = ""
    csv = appendCsvInt(csv, value and 0xFF)
    csv = appendCsvInt(csv, Math.floor(value / 256) and 0xFF)
    csv = appendCsvInt(csv, Math.floor(value / 65536) and 0xFF)
    csv = appendCsvInt(csv, Math.floor(value / 16777216) and 0xFF)
    return csv
}

fun normalizeBssid(raw: String): String {
    // Input that contains a colon is only trimmed and lower-cased. Otherwise non-hex characters
    // are dropped, and exactly 12 hex digits are regrouped, so AA-BB-CC-DD-EE-FF becomes
    // aa:bb:cc:dd:ee:ff; any other digit count returns the trimmed lowercase text.
    if (raw.length == 0) {
        return ""
    }
    val text = raw.trim().toLowerCase()
    if (text.indexOf(":") >= 0) {
        return text
    }
    val hex = text.replace(UTSRegExp("[^0-9a-f]", "gi"), "")
    if (!numberEquals(utsStrLen(hex), 12)) {
        return text
    }
    val parts = UTSArray<String>()
    var i: Number = 0
    while (i < 12) {
        parts.push(utsSubstr(hex, i, i + 2))
        i += 2
    }
    return parts.join(":")
}

/** One-line diagnostic of the WiFi read and the network list. */
fun describeWifiReadState(): String {
    // Takes a fresh snapshot, which is also logged, then adds the counts of all networks and of
    // Wi-Fi networks and whether the active network is Wi-Fi; ConnectivityManager errors become
    // cmErr instead of throwing.
    val snap = snapshotWifi()
    val parts = UTSArray<String>()
    parts.push(describeSnap(snap))
    try {
        val ctx = getContext()
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = cm.getAllNetworks()
        var wifiNets: Number = 0
        var j: Number = 0
        while (j < networks.size) {
            val caps = cm.getNetworkCapabilities(networks[j.toInt()])
            j++
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                wifiNets = wifiNets + 1
            }
        }
        parts.push("nets=" + networks.size.toString(10) + " wifiNets=" + wifiNets.toString(10))
        val active = cm.getActiveNetwork()
        if (active == null) {
            parts.push("active=null")
        } else {
            val caps = cm.getNetworkCapabilities(active)
            val isWifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            parts.push("activeWifi=" + isWifi)
        }
    } catch (e: Throwable) {
        parts.push("cmErr=" + e)
    }
    return parts.join(" ")
}

/** 把进程绑定到第一个 Wi-Fi transport 网络；找不到或出错返回 false。 */
fun bindSoftApNetwork(): Boolean {
    // Returns bindProcessToNetwork's own result for the first Wi-Fi network found, skipping
    // entries with no capabilities. The process stays bound until unbindSoftApNetwork clears it.
    try {
        val cm = getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val all = cm.getAllNetworks()
        var i: Number = 0
        while (i < all.size) {
            val nw = all[i.toInt()]
            i = i + 1
            if (nw == null) {
                continue
            }
            val caps = cm.getNetworkCapabilities(nw)
                ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                continue
            }
            return cm.bindProcessToNetwork(nw)
        }
    } catch (e: Throwable) {}
    return false
}

/** 解绑进程网络。 */
fun unbindSoftApNetwork() {
    // Passing null removes the process binding made by bindSoftApNetwork.
    try {
        (getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).bindProcessToNetwork(null)
    } catch (e: Throwable) {}
}

/** Run `action` on the Android main thread. */
fun runOnMainThread(action: () -> Unit) {
    // Each call makes a new Handler on the main Looper. post is asynchronous, so action runs later
    // even when called from the main thread.
    Handler(Looper.getMainLooper()).post {
        action()
    }
}
