/*
 * Computes ESP-Touch datum code data for an access point's SSID, BSSID, password and IP once, in
 * the constructor. It then hands the two results out through read-only getters.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSSourceMapPosition

/**
 * Esptouch 编码结果，同时在构造时完成 DCLengthText/DCPacketCount 计算。
 */
open class EsptouchGenerator : IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("EsptouchGenerator", "uni_modules/mppt-wifi-provision/utssdk/common/EsptouchProtocol.uts", 366, 14)
	}
	
	private var dcLengthText: String = ""
	private var dcPacketCount: Number = 0
	
	constructor(apSsid: String, apBssid: String, apPassword: String, ipBytes: String) {
		this.dcLengthText = ""
		this.dcPacketCount = 0
		// If buildEsptouchDcInfo throws, the constructor throws too, so no generator exists with
		// partial values.
		val info = buildEsptouchDcInfo(apSsid, apBssid, apPassword, ipBytes)
		this.dcLengthText = info.dcLengthText
		this.dcPacketCount = info.dcPacketCount
	}
	
	open fun getDCLengthText(): String {
		return this.dcLengthText
	}
	
	open fun getDCPacketCount(): Number {
		return this.dcPacketCount
	}
}
