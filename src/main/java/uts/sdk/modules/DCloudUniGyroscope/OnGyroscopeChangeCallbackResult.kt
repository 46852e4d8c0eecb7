package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Angular speed around the device's x, y and z axes, in radians per second.
 */
open class OnGyroscopeChangeCallbackResult(
	@JsonNotNull
	open var x: Number,
	@JsonNotNull
	open var y: Number,
	@JsonNotNull
	open var z: Number
) : UTSObject()
