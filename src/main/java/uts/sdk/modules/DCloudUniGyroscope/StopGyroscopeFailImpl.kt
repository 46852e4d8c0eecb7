/*
 * Stop failure carrying the given code, with subject set to the gyroscope module's name.
 */
package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uniapp.UniError

open class StopGyroscopeFailImpl(errCode: Number) : UniError(), IStopGyroscopeFail
{
	override lateinit var errCode: Number

	init {
		this.errCode = errCode
		this.errSubject = GyroscopeUniErrorSubject
	}
}
