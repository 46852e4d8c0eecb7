/*
 * Carries the SSID, BSSID and IP address of a Wi‑Fi connection as a UTS object; all three fields
 * are marked JsonNotNull and are required by the constructor.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

/** 已连接 Wi‑Fi 信息 */
open class LinkedWifiInfo internal constructor(
	@JsonNotNull
	public open var ssid: String,
	@JsonNotNull
	public open var bssid: String,
	@JsonNotNull
	public open var ipAddress: Number
) : UTSObject(), IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("LinkedWifiInfo", "uni_modules/mppt-wifi-provision/utssdk/app-android/AndroidWifi.uts", 16, 13)
	}
}
