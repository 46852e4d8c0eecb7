package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSSourceMapPosition

/**
 * The byte counters start at zero and slot at 5, the code after the five header codes; nothing in
 * this class resets them once changed.
 */
open class TailBuildState : IUTSSourceMap {
  var tailIdx: Number = 0
  var bssidIdx: Number = 0
  var slot: Number = 5

  override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
    return UTSSourceMapPosition("TailBuildState", "uni_modules/mppt-wifi-provision/utssdk/common/EsptouchProtocol.uts", 219, 7)
  }
}
