/*
 * Result of a provider lookup for one service; the sync call returns the same shape through the
 * alias below.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UniProvider

/**
 * provider holds the ids of providers, in the same order.
 */
open class GetProviderSuccess(
	var service: String,
	var provider: UTSArray<String>,
	var providers: UTSArray<UniProvider>
) : UTSObject()

typealias GetProviderSyncSuccess = GetProviderSuccess
