/*
 * Holds the outcome of an ESP-Touch run: two non-null flags plus an optional bssid, ip and debug
 * message.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class EsptouchRunResult : UTSObject, IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("EsptouchRunResult", "uni_modules/mppt-wifi-provision/utssdk/app-android/EsptouchRunner.uts", 26, 13)
	}
	
	@JsonNotNull
	open var success: Boolean = false
	
	@JsonNotNull
	open var cancelled: Boolean = false
	open var bssid: String? = null
	open var ip: String? = null
	open var debugMsg: String? = null
	
	/**
	 * Every parameter has a default, so EsptouchRunResult() is an unsuccessful, uncancelled result
	 * with no details. Named arguments can set just the fields that apply.
	 */
	constructor(success: Boolean = false, cancelled: Boolean = false, bssid: String? = null, ip: String? = null, debugMsg: String? = null) : super() {
		this.success = success
		this.cancelled = cancelled
		this.bssid = bssid
		this.ip = ip
		this.debugMsg = debugMsg
	}
}
