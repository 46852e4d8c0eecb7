/*
 * Wraps the AirKiss packet-length sequence for an SSID and password, computed once by
 * buildAirkissPacketLengths when the encoder is built.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSSourceMapPosition

/**
 * AirKiss 编码
 *
 * 输出：一组数据包长度（packetLengths）。
 */
open class AirKissEncoder : IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("AirKissEncoder", "uni_modules/mppt-wifi-provision/utssdk/common/AirKissProtocol.uts", 48, 14)
	}
	
	private var packetLengths: UTSArray<Number> = UTSArray()
	
	constructor(random: Number, ssid: String, password: String) {
		this.packetLengths = buildAirkissPacketLengths(random, ssid, password)
	}
	
	/**
	 * Returns the stored array itself, not a copy, so a caller that changes it also changes what
	 * later calls see.
	 */
	open fun getPacketLengths(): UTSArray<Number> {
		return this.packetLengths
	}
}
