/*
 * Connects the JavaScript-side requestMerchantTransfer call to the Kotlin implementation.
 * registerUTSMethod installs a handler for the module name that checks the method id and the
 * argument count. It then converts the single UTSJSONObject argument into
 * RequestMerchantTransferOptions and calls requestMerchantTransfer. The conversion wraps each
 * present callback in a Kotlin function that forwards the result to its UTSCallback.
 */
package uts.sdk.modules.DCloudUniRequestMerchantTransfer

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {

		fun createUTSRequestMerchantTransferOptions(options: UTSJSONObject): RequestMerchantTransferOptions {
			// mchId and package are cast to non-null String, so a missing or non-string value
			// throws a cast exception; the four optional ids may be null.
			val mchId = options["mchId"] as String
			val packageValue = options["package"] as String
			val appId =  options["appId"] as String?
			val openId =  options["openId"] as String?
			val subAppId =  options["subAppId"] as String?
			val subMchId =  options["subMchId"] as String?
			var successOption: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null
			if (options.hasOwnProperty("success") && options["success"] != null) {
				// Reuse the wrapper cached on the callback, creating it on first use
				var fnJS = (options["success"] as UTSCallback).fnJS
				if (fnJS == null) {
					fnJS = fun(res: RequestMerchantTransferGeneralCallbackResult) {
						(options["success"] as UTSCallback).invoke(res)
					}
					(options["success"] as UTSCallback).fnJS = fnJS
				}
				// The cast assumes that any fnJS already cached on this callback was stored with
				// this same result type.
				successOption = fnJS as (res: RequestMerchantTransferGeneralCallbackResult) -> Unit
			}
			var failOption: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null
			// fail and complete follow the same caching pattern as success; a key that is present
			// but holds null leaves the option null.
			if (options.hasOwnProperty("fail") && options["fail"] != null) {
				var fnJS = (options["fail"] as UTSCallback).fnJS
				if (fnJS == null) {
					fnJS = fun(res: RequestMerchantTransferGeneralCallbackResult) {
						(options["fail"] as UTSCallback).invoke(res)
					}
					(options["fail"] as UTSCallback).fnJS = fnJS
				}
				failOption = fnJS as (res: RequestMerchantTransferGeneralCallbackResult) -> Unit
			}
			var completeOption: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null
			if (options.hasOwnProperty("complete") && options["complete"] != null) {
				var fnJS = (options["complete"] as UTSCallback).fnJS
				if (fnJS == null) {
					fnJS = fun(res: RequestMerchantTransferGeneralCallbackResult) {
						(options["complete"] as UTSCallback).invoke(res)
					}
					(options["complete"] as UTSCallback).fnJS = fnJS
				}
				completeOption = fnJS as (res: RequestMerchantTransferGeneralCallbackResult) -> Unit
			}
			return RequestMerchantTransferOptions(
				mchId,
				packageValue,
				appId,
				openId,
				subAppId,
				subMchId,
				successOption,
				failOption,
				completeOption,
			)
		}
		
		fun registerUTSMethod() {
			val moduleName = "_uni-requestMerchantTransfer"
			val moduleMethod = "requestMerchantTransfer"

			UTSBridge.registerUTSMethod(moduleName, fun(methodId: Number, args: Array<Any?>): Any? {
			   // Only method id 0 exists; any other id falls through to the error thrown below.
			   if (numberEquals(methodId, 0)) {
					// Exactly one argument, the options object, is accepted; passing two gives
					// "parameters length error, got 2 parameters".
					if (args.size != 1) {
						throw UTSError("${moduleMethod} parameters length error, got ${args.size} parameters")
					}
					// run yields the Unit returned by requestMerchantTransfer, so the bridge
					// receives no value, and results arrive only through the callbacks.
					return run{
						val uniOptions: UTSJSONObject = args[0] as UTSJSONObject
						requestMerchantTransfer(createUTSRequestMerchantTransferOptions(uniOptions))
					}
				}
				throw UTSError("methodId ${methodId.toString(10)} not found in module ${moduleName}")
			})

		}
	}
}
