/*
 * Holds two mutable numbers, high and low, both set at construction.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class U8HexPair(
  @JsonNotNull var high: Number,
  @JsonNotNull var low: Number
) : UTSObject(), IUTSSourceMap {
  override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
    return UTSSourceMapPosition("U8HexPair", "uni_modules/mppt-wifi-provision/utssdk/common/EsptouchProtocol.uts", 83, 6)
  }
}
