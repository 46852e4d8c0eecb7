/*
 * Error whose message is the ProviderUniErrors text for its code, or empty when the code has none.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uniapp.UniError

open class GetProviderFailImpl(errCode: Number) : UniError()
{
	override var errCode: Number = errCode

	init {
		this.errSubject = ProviderUniErrorSubject
		this.errMsg = ProviderUniErrors.get(errCode) ?: ""
	}
}
