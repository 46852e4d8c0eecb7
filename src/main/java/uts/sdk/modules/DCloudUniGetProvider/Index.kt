/*
 * Looks up the providers registered for a service name, accepting only oauth, share, payment, push
 * and location. getProvider reports through callbacks, while getProviderSync returns the result
 * directly; both give the provider list and its ids in the same order.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniProvider
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.getProviders

val ProviderUniErrorSubject: String = "uni-Provider"
val ProviderUniErrors: Map<Number, String> = Map(_uA(
 _uA(110600, "Parameter service invalid.")
))
val SupportedProviderServiceList: UTSArray<String> = _uA("oauth", "share", "payment", "push", "location")

val getProvider: (GetProviderOptions) -> Unit = fun(options: GetProviderOptions)
{
	// An unsupported service goes to fail with code 110600 and never queries providers.
	if (!SupportedProviderServiceList.includes(options.service)){
		if (options.fail != null){
			options.fail?.invoke(GetProviderFailImpl(110600))
		}
	} else {
		var providers: UTSArray<UniProvider> = UTSAndroid.getProviders(options.service)
		if (options.success != null){
			val success = GetProviderSuccess(options.service, providers.map(fun(provider: UniProvider): String { return provider.id }), providers)
			options.success?.invoke(success)
		}
	}

	// Runs after either branch, with an empty object, whether or not success or fail was set.
	options.complete?.invoke(_uO())
}

val getProviderSync: (GetProviderSyncOptions) -> GetProviderSyncSuccess = fun(options: GetProviderSyncOptions): GetProviderSyncSuccess
{
	if (!SupportedProviderServiceList.includes(options.service)){
		// The sync form reports an unsupported service as two empty lists, not an error.
		return GetProviderSyncSuccess(options.service, UTSArray(), UTSArray())
	} else {
		var providers: UTSArray<UniProvider> = UTSAndroid.getProviders(options.service)
		return GetProviderSyncSuccess(options.service, providers.map(fun(provider: UniProvider): String { return provider.id }), providers)
	}
}
