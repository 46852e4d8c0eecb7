/*
 * Connects calls made on the _uni-getProvider bridge module to the Kotlin getProvider functions.
 * registerUTSMethod installs one dispatcher that switches on the method id, requires exactly one
 * argument and turns the JSON argument into typed options. createUTSGetProviderOptions converts
 * the script callbacks into Kotlin functions. The getProvider call returns Unit because its
 * results travel through callbacks, while getProviderSync's value is returned directly.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Maps the method ids called on the "_uni-getProvider" module to getProvider (0) and
 * getProviderSync (1).
 */
open class UniUTSMethodRegister () {
    companion object {
        /**
         * Each callback is wrapped only when its key exists and is non-null; the wrapper is cached
         * on the callback so the same function is handed out each time.
         */
        fun createUTSGetProviderOptions(options: UTSJSONObject): GetProviderOptions {
            // service must be a string: the unchecked cast throws for a missing or non-string
            // value before any callback is wrapped.
            return GetProviderOptions(
                service = options.get("service") as String,
                success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                    ((options.get("success") as UTSCallback).fnJS ?: run {
                        // Built only on the first wrap; each invocation reads the callback from
                        // options again instead of capturing it.
                        val fn: (res: GetProviderSuccess) -> Unit = { res ->
                            (options.get("success") as UTSCallback).invoke(res)
                        }
                        (options.get("success") as UTSCallback).fnJS = fn
                        fn
                    }) as (res: GetProviderSuccess) -> Unit
                } else {
                    null
                },
                fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    ((options.get("fail") as UTSCallback).fnJS ?: run {
                        val fn: (err: UniError) -> Unit = { err ->
                            (options.get("fail") as UTSCallback).invoke(err)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fn
                        fn
                    }) as (err: UniError) -> Unit
                } else {
                    null
                },
                complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    ((options.get("complete") as UTSCallback).fnJS ?: run {
                        val fn: (res: Any) -> Unit = { res ->
                            (options.get("complete") as UTSCallback).invoke(res)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fn
                        fn
                    }) as (res: Any) -> Unit
                } else {
                    null
                }
            )
        }

        fun registerUTSMethod() {
            // One handler serves every method id of the module; its return value is what the
            // caller receives.
            UTSBridge.registerUTSMethod("_uni-getProvider", { methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // Exactly one argument: none or two both throw, the message quoting the count,
                    // e.g. got 2 parameters.
                    if (!(1 == args.size)) {
                        throw UTSError("getProvider parameters length error, got " + args.size + " parameters")
                    }
                    getProvider(UniUTSMethodRegister.createUTSGetProviderOptions(args[0] as UTSJSONObject))
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 1)) {
                    if (!(1 == args.size)) {
                        throw UTSError("getProviderSync parameters length error, got " + args.size + " parameters")
                    }
                    // Only service is read from the argument object; callbacks in it are ignored
                    // by the sync call.
                    return@registerUTSMethod getProviderSync(GetProviderSyncOptions((args[0] as UTSJSONObject).get("service") as String))
                }
                // Any other id, such as 2, ends here with an error naming it in base 10.
                throw UTSError("methodId " + toString(methodId, 10) + " not found in module _uni-getProvider")
            })
        }
    }
}
