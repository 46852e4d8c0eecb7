/*
 * Carries an ssid, a bssid and a source string together as one object.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class CapsSsid : UTSObject, IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("CapsSsid", "uni_modules/mppt-wifi-provision/utssdk/app-android/AndroidWifi.uts", 104, 6)
	}
	
	@JsonNotNull
	open var ssid: String = ""
	
	@JsonNotNull
	open var bssid: String = ""
	
	@JsonNotNull
	open var source: String = ""
	
	/**
	 * All three values are required here, and the "" field initializers are replaced at once by
	 * the arguments.
	 */
	constructor(ssid: String, bssid: String, source: String) : super() {
		this.ssid = ssid
		this.bssid = bssid
		this.source = source
	}
}
