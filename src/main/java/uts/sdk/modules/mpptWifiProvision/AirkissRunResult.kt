/*
 * Holds the outcome of an AirKiss run as two flags, success and cancelled.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class AirkissRunResult : UTSObject, IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("AirkissRunResult", "uni_modules/mppt-wifi-provision/utssdk/app-android/AirkissRunner.uts", 8, 13)
	}
	
	@JsonNotNull
	open var success: Boolean = false
	
	@JsonNotNull
	open var cancelled: Boolean = false
	
	/**
	 * Both flags default to false, so AirkissRunResult() describes a run that neither succeeded
	 * nor was cancelled.
	 */
	constructor(success: Boolean = false, cancelled: Boolean = false) : super() {
		this.success = success
		this.cancelled = cancelled
	}
}
