/*
 * Options object with a required SSID and password (pwd), both marked JsonNotNull; its public
 * constructor lets code outside the module build it.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

public open class StartAirkissOptions(
	@JsonNotNull
	public open var ssid: String,
	@JsonNotNull
	public open var pwd: String
) : UTSObject(), IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("StartAirkissOptions", "uni_modules/mppt-wifi-provision/utssdk/interface.uts", 18, 13)
	}
}
