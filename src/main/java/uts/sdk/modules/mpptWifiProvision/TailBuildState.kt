package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSSourceMapPosition

/**
 * All three counters start at zero; nothing in this class resets them once changed.
 */
open class TailBuildState : IUTSSourceMap {
  var tailIdx: Number = 0
  var bssidIdx: Number = 0
  var slot: Number = 0

  override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
    return UTSSourceMapPosition("TailBuildState", "uni_modules/mppt-wifi-provision/utssdk/common/EsptouchProtocol.uts", 219, 7)
  }
}
