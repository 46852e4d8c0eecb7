/*
 * Argument shapes for getProvider, with optional result callbacks, and for getProviderSync, which
 * takes only the service name.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSObject

open class GetProviderOptions(
	var service: String,
	var success: ((result: GetProviderSuccess) -> Unit)? = null,
	var fail: ((result: UniError) -> Unit)? = null,
	var complete: ((result: Any) -> Unit)? = null
) : UTSObject()

open class GetProviderSyncOptions(
	var service: String
) : UTSObject()
