/*
 * Options object whose ssid and pwd are required and marked JsonNotNull; bssid, broadcast and type
 * are optional and default to null, and broadcast is a Number here while EsptouchRunner.run takes
 * a Boolean.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

public open class StartConfigOptions(
	@JsonNotNull
	public open var ssid: String,
	@JsonNotNull
	public open var pwd: String,
	public open var bssid: String? = null,
	public open var broadcast: Number? = null,
	public open var type: Number? = null
) : UTSObject(), IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("StartConfigOptions", "uni_modules/mppt-wifi-provision/utssdk/interface.uts", 23, 13)
	}
}
