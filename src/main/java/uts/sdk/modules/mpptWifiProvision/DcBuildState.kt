/*
 * Mutable state passed between the steps that build a datum code length sequence. Every field is
 * an open var, so a step can update it in place instead of returning a new object.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

/**
 * datum code 构造状态：
 * - dcLengthText：datum code 长度序列
 * - dcLengthCount：已写入的数量
 * - pendingHigh：暂存的高位值
 * - hasPendingHigh：pendingHigh 是否有待处理的值
 */
open class DcBuildState : UTSObject, IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
		return UTSSourceMapPosition("DcBuildState", "uni_modules/mppt-wifi-provision/utssdk/common/EsptouchProtocol.uts", 224, 6)
	}
	
	@JsonNotNull
	open var dcLengthText: String = ""
	
	@JsonNotNull
	open var dcLengthCount: Number = 0
	
	@JsonNotNull
	open var pendingHigh: Number = 0
	
	@JsonNotNull
	open var hasPendingHigh: Boolean = false
	
	/**
	 * hasPendingHigh is the only optional argument and defaults to false, so a fresh state can be
	 * made as DcBuildState("", 0, 0) with nothing pending.
	 */
	constructor(dcLengthText: String, dcLengthCount: Number, pendingHigh: Number, hasPendingHigh: Boolean = false) : super() {
		this.dcLengthText = dcLengthText
		this.dcLengthCount = dcLengthCount
		this.pendingHigh = pendingHigh
		this.hasPendingHigh = hasPendingHigh
	}
}
