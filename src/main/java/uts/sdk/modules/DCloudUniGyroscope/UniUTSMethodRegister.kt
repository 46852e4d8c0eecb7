/*
 * Routes calls that arrive through UTSBridge for the module "_uni-gyroscope" to onGyroscopeChange,
 * offGyroscopeChange, startGyroscope or stopGyroscope, selected by the numeric method id 0 to 3.
 * registerUTSMethod must run before any bridge call can reach these functions. Option objects
 * arrive as UTSJSONObject, and the two create methods turn each callback that is present into a
 * typed Kotlin function. The wrapper is stored in the callback's fnJS field, so passing the same
 * UTSCallback object again yields the same function object. Each branch checks the argument count
 * before converting anything, and a bad count or an unknown id throws UTSError.
 */
package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister () {
    companion object {
        /**
         * Builds StartGyroscopeOptions from the bridge object. interval is cast to a nullable
         * String, so a missing key gives null, while a value of another type makes the cast throw.
         * A callback field is set only when the key is an own property with a non-null value;
         * otherwise it stays null.
         */
        fun createUTSStartGyroscopeOptions(options: UTSJSONObject): StartGyroscopeOptions {
            return StartGyroscopeOptions(
                interval = options.get("interval") as String?,
                // the wrapper is cached on the callback so the same function is handed out each time
                success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                    ((options.get("success") as UTSCallback).fnJS ?: run {
                        // The lambda calls options.get again each time it runs instead of
                        // capturing the callback, so it forwards to whatever UTSCallback the key
                        // holds at call time.
                        val fn: (res: StartGyroscopeSuccess) -> Unit = { res ->
                            (options.get("success") as UTSCallback).invoke(res)
                        }
                        (options.get("success") as UTSCallback).fnJS = fn
                        fn
                    }) as (res: StartGyroscopeSuccess) -> Unit
                } else {
                    null
                },
                fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    ((options.get("fail") as UTSCallback).fnJS ?: run {
                        val fn: (err: IStartGyroscopeFail) -> Unit = { err ->
                            (options.get("fail") as UTSCallback).invoke(err)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fn
                        fn
                    }) as (err: IStartGyroscopeFail) -> Unit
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
        /**
         * Does the same conversion as createUTSStartGyroscopeOptions, but it reads no interval and
         * uses the stop-specific result and error types for success and fail.
         */
        fun createUTSStopGyroscopeOptions(options: UTSJSONObject): StopGyroscopeOptions {
            return StopGyroscopeOptions(
                // the wrapper is cached on the callback so the same function is handed out each time
                success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                    ((options.get("success") as UTSCallback).fnJS ?: run {
                        val fn: (res: StopGyroscopeSuccess) -> Unit = { res ->
                            (options.get("success") as UTSCallback).invoke(res)
                        }
                        (options.get("success") as UTSCallback).fnJS = fn
                        fn
                    }) as (res: StopGyroscopeSuccess) -> Unit
                } else {
                    null
                },
                fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    ((options.get("fail") as UTSCallback).fnJS ?: run {
                        val fn: (err: IStopGyroscopeFail) -> Unit = { err ->
                            (options.get("fail") as UTSCallback).invoke(err)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fn
                        fn
                    }) as (err: IStopGyroscopeFail) -> Unit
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
        /**
         * Registers a single lambda for the whole module. It tests the ids in order, and each
         * matching branch returns Unit at once, so later tests never run for that call.
         */
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-gyroscope", { methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // onGyroscopeChange needs exactly one argument. args[0] is cast to UTSCallback
                    // without a null check, so a null argument fails in the cast rather than in
                    // the count check.
                    if (!(1 == args.size)) {
                        throw UTSError("onGyroscopeChange parameters length error, got " + args.size + " parameters")
                    }
                    onGyroscopeChange(
                        /* callback = */ ((args[0] as UTSCallback).fnJS ?: run {
                            val fn: (result: OnGyroscopeChangeCallbackResult) -> Unit = { res ->
                                (args[0] as UTSCallback).invoke(res)
                            }
                            (args[0] as UTSCallback).fnJS = fn
                            fn
                        }) as (result: OnGyroscopeChangeCallbackResult) -> Unit
                    )
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 1)) {
                    // Zero or one argument is accepted. When the argument is absent or null,
                    // offGyroscopeChange receives null; otherwise the callback is wrapped the same
                    // way as in the on branch.
                    if (!(args.size == 0 || args.size == 1)) {
                        throw UTSError("offGyroscopeChange parameters length error, got " + args.size + " parameters")
                    }
                    offGyroscopeChange(
                        /* callback = */ if (args.size == 1 && args[0] != null) {
                            ((args[0] as UTSCallback).fnJS ?: run {
                                val fn: (result: OnGyroscopeChangeCallbackResult) -> Unit = { res ->
                                    (args[0] as UTSCallback).invoke(res)
                                }
                                (args[0] as UTSCallback).fnJS = fn
                                fn
                            }) as (result: OnGyroscopeChangeCallbackResult) -> Unit
                        } else {
                            null
                        }
                    )
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 2)) {
                    if (!(args.size == 0 || args.size == 1)) {
                        throw UTSError("startGyroscope parameters length error, got " + args.size + " parameters")
                    }
                    // For example, args of size 1 holding null, or an empty args array, both lead
                    // to startGyroscope(null). A non-null argument must be a UTSJSONObject, or the
                    // cast throws.
                    startGyroscope(if (args.size == 1 && args[0] != null) {
                        UniUTSMethodRegister.createUTSStartGyroscopeOptions(args[0] as UTSJSONObject)
                    } else {
                        null
                    })
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 3)) {
                    if (!(args.size == 0 || args.size == 1)) {
                        throw UTSError("stopGyroscope parameters length error, got " + args.size + " parameters")
                    }
                    // Uses the same null handling as startGyroscope, but builds the options with
                    // createUTSStopGyroscopeOptions.
                    stopGyroscope(if (args.size == 1 && args[0] != null) {
                        UniUTSMethodRegister.createUTSStopGyroscopeOptions(args[0] as UTSJSONObject)
                    } else {
                        null
                    })
                    return@registerUTSMethod Unit
                }
                // This point is reached only when no branch matched. toString(methodId, 10) writes
                // the id in base 10, so id 7 gives "methodId 7 not found in module
                // _uni-gyroscope".
                throw UTSError("methodId " + toString(methodId, 10) + " not found in module _uni-gyroscope")
            })
        }
    }
}
