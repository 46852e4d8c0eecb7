/*
 * Pairs a datum code length sequence with its packet count; EsptouchGenerator reads both fields
 * from the result of buildEsptouchDcInfo.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

/** ESP-Touch datum code 元数据：
 * - dcLengthText：datum code 长度序列（由 SSID/PASSWORD/BSSID/IP 组合计算得到）
 * - dcPacketCount：将 dcLengthText 转换为 UDP 包长度序列后的包个数
 */
open class EsptouchDcInfo : UTSObject, IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("EsptouchDcInfo", "uni_modules/mppt-wifi-provision/utssdk/common/EsptouchProtocol.uts", 355, 13)
	}
	
	@JsonNotNull
	open var dcLengthText: String = ""
	
	@JsonNotNull
	open var dcPacketCount: Number = 0
	
	/**
	 * Both values are required and stored as given, and the constructor does not derive one from
	 * the other.
	 */
	constructor(dcLengthText: String, dcPacketCount: Number) : super() {
		this.dcLengthText = dcLengthText
		this.dcPacketCount = dcPacketCount
	}
}
