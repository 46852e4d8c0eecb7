/*
 * Bundles four mutable values set at construction (ssid, pwd, bssid and a numeric broadcast) and
 * reports a source-map position for them.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class StartEsptouchOptions(
  @JsonNotNull var ssid: String,
  @JsonNotNull var pwd: String,
  @JsonNotNull var bssid: String,
  @JsonNotNull var broadcast: Number
) : UTSObject(), IUTSSourceMap {
  override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
    return UTSSourceMapPosition("StartEsptouchOptions", "uni_modules/mppt-wifi-provision/utssdk/interface.uts", 12, 13)
  }
}
