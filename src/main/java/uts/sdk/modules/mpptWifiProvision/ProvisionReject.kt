/*
 * Holds a rejection code and result text; both fields are optional and default to null, and the
 * class is visible only inside the module.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

internal open class ProvisionReject internal constructor(
	public open var code: Number? = null,
	public open var result: String? = null
) : UTSObject(), IUTSSourceMap {
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("ProvisionReject", "uni_modules/mppt-wifi-provision/utssdk/app-android/index.uts", 8, 6)
	}
}
