/*
 * Carries a provisioning outcome: code is required and marked JsonNotNull, while ssid, bssid, ip
 * and result are optional and default to null.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class ProvisionResult internal constructor(
	@JsonNotNull
	public open var code: Number,
	public open var ssid: String? = null,
	public open var bssid: String? = null,
	public open var ip: String? = null,
	public open var result: String? = null
) : UTSObject(), IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("ProvisionResult", "uni_modules/mppt-wifi-provision/utssdk/interface.uts", 5, 13)
	}
}
