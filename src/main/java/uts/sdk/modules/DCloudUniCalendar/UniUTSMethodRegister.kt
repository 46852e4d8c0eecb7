/*
 * Connects the bridge module "_uni-calendar" to the Kotlin calendar calls. registerUTSMethod
 * installs one handler with UTSBridge that picks a branch by numeric method id: 0 runs
 * addPhoneCalendar, 1 runs addPhoneRepeatCalendar, and any other id raises a UTSError. Each branch
 * accepts exactly one argument, casts it to UTSJSONObject and hands it to the matching
 * create...Options builder. The builder reads each field by name and turns the success, fail and
 * complete UTSCallbacks into Kotlin functions. Each wrapper is stored in the callback's fnJS, so
 * later conversions of the same callback object reuse it.
 */
package uts.sdk.modules.DCloudUniCalendar

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Has no instance members; everything lives in the companion, so callers use it without creating
 * an instance.
 */
public open class UniUTSMethodRegister {

    companion object {

        /**
         * title and startTime use non-null casts, so an absent, null or wrongly typed value throws
         * here. The optional fields become null when absent, but a present value of the wrong type
         * still makes its cast throw.
         */
        fun createUTSAddPhoneCalendarOptions(options: UTSJSONObject): AddPhoneCalendarOptions {
            val title = options.get("title") as String
            val startTime = options.get("startTime") as Number
            val allDay = options.get("allDay") as Boolean?
            val notes = options.get("notes") as String?
            val location = options.get("location") as String?
            val endTime = options.get("endTime") as Number?
            val alarm = options.get("alarm") as Boolean?
            val alarmOffset = options.get("alarmOffset") as Number?
            val path = options.get("path") as String?
            val signature = options.get("signature") as String?
            var success: ((AddPhoneCalendarSuccess) -> Unit)?
            if (options.hasOwnProperty("success") && options.get("success") != null) {
                // reuse the wrapper already attached to the callback, if any
                var fnJS = (options.get("success") as UTSCallback).fnJS
                // Only the first conversion of a given callback builds a wrapper. The lambda looks
                // up options.get("success") again each time it runs instead of capturing the
                // callback, then forwards its single argument through UTSCallback.invoke.
                if (fnJS == null) {
                    fnJS = { _rest_success_args: AddPhoneCalendarSuccess ->
                        @Suppress("UNCHECKED_CAST")
                        val _rest_success_arg = options.get("success") as UTSCallback
                        // 将Function1通过UTSCallback进行转换
                        val _rest_success_rest_arg = _rest_success_args
                        _rest_success_arg.invoke(_rest_success_rest_arg)
                    }

                    @Suppress("UNCHECKED_CAST")
                    val _rest_success_arg = options.get("success") as UTSCallback
                    // Storing the wrapper on the callback means a later options object holding the
                    // same callback skips the block above and gets this same function back.
                    _rest_success_arg.fnJS = fnJS
                }
                // The cast is unchecked because of generic erasure, so it does not fail here;
                // whatever function fnJS holds is passed on as is.
                @Suppress("UNCHECKED_CAST")
                success = fnJS as (AddPhoneCalendarSuccess) -> Unit
            } else {
                // An absent key or an explicit null both leave the handler as null.
                success = null
            }
            // Same pattern as success: build the wrapper once, cache it in fnJS, and fall back to
            // null when the key is missing or null.
            var fail: ((IAddPhoneCalendarFail) -> Unit)?
            if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                var fnJS = (options.get("fail") as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = { _rest_fail_args: IAddPhoneCalendarFail ->
                        @Suppress("UNCHECKED_CAST")
                        val _rest_fail_arg = options.get("fail") as UTSCallback
                        // 将Function1通过UTSCallback进行转换
                        val _rest_fail_rest_arg = _rest_fail_args
                        _rest_fail_arg.invoke(_rest_fail_rest_arg)
                    }

                    @Suppress("UNCHECKED_CAST")
                    val _rest_fail_arg = options.get("fail") as UTSCallback
                    _rest_fail_arg.fnJS = fnJS
                }
                @Suppress("UNCHECKED_CAST")
                fail = fnJS as (IAddPhoneCalendarFail) -> Unit
            } else {
                fail = null
            }
            // complete accepts Any, so its wrapper forwards whatever value it is given without a
            // typed result.
            var complete: ((Any) -> Unit)?
            if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                var fnJS = (options.get("complete") as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = { _rest_complete_args: Any ->
                        @Suppress("UNCHECKED_CAST")
                        val _rest_complete_arg = options.get("complete") as UTSCallback
                        // 将Function1通过UTSCallback进行转换
                        val _rest_complete_rest_arg = _rest_complete_args
                        _rest_complete_arg.invoke(_rest_complete_rest_arg)
                    }

                    @Suppress("UNCHECKED_CAST")
                    val _rest_complete_arg = options.get("complete") as UTSCallback
                    _rest_complete_arg.fnJS = fnJS
                }
                @Suppress("UNCHECKED_CAST")
                complete = fnJS as (Any) -> Unit
            } else {
                complete = null
            }
            // Arguments are positional, so their order has to follow the AddPhoneCalendarOptions
            // constructor's parameter list.
            return AddPhoneCalendarOptions(title, startTime, allDay, notes, location, endTime, alarm, alarmOffset, path, signature, success, fail, complete)
        }

        /**
         * Reads the same fields as createUTSAddPhoneCalendarOptions. It also needs repeatInterval
         * as a non-null String, so a missing one throws, while repeatEndTime may be absent.
         */
        fun createUTSAddPhoneRepeatCalendarOptions(options: UTSJSONObject): AddPhoneRepeatCalendarOptions {
            val title = options.get("title") as String
            val startTime = options.get("startTime") as Number
            val allDay = options.get("allDay") as Boolean?
            val notes = options.get("notes") as String?
            val location = options.get("location") as String?
            val endTime = options.get("endTime") as Number?
            val alarm = options.get("alarm") as Boolean?
            val alarmOffset = options.get("alarmOffset") as Number?
            val path = options.get("path") as String?
            val signature = options.get("signature") as String?
            val repeatInterval = options.get("repeatInterval") as String
            val repeatEndTime = options.get("repeatEndTime") as Number?
            var success: ((AddPhoneRepeatCalendarSuccess) -> Unit)?
            if (options.hasOwnProperty("success") && options.get("success") != null) {
                // reuse the wrapper already attached to the callback, if any
                var fnJS = (options.get("success") as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = { _rest_success_args: AddPhoneRepeatCalendarSuccess ->
                        @Suppress("UNCHECKED_CAST")
                        val _rest_success_arg = options.get("success") as UTSCallback
                        // 将Function1通过UTSCallback进行转换
                        val _rest_success_rest_arg = _rest_success_args
                        _rest_success_arg.invoke(_rest_success_rest_arg)
                    }

                    @Suppress("UNCHECKED_CAST")
                    val _rest_success_arg = options.get("success") as UTSCallback
                    _rest_success_arg.fnJS = fnJS
                }
                @Suppress("UNCHECKED_CAST")
                success = fnJS as (AddPhoneRepeatCalendarSuccess) -> Unit
            } else {
                success = null
            }
            var fail: ((IAddPhoneRepeatCalendarFail) -> Unit)?
            if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                var fnJS = (options.get("fail") as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = { _rest_fail_args: IAddPhoneRepeatCalendarFail ->
                        @Suppress("UNCHECKED_CAST")
                        val _rest_fail_arg = options.get("fail") as UTSCallback
                        // 将Function1通过UTSCallback进行转换
                        val _rest_fail_rest_arg = _rest_fail_args
                        _rest_fail_arg.invoke(_rest_fail_rest_arg)
                    }

                    @Suppress("UNCHECKED_CAST")
                    val _rest_fail_arg = options.get("fail") as UTSCallback
                    _rest_fail_arg.fnJS = fnJS
                }
                @Suppress("UNCHECKED_CAST")
                fail = fnJS as (IAddPhoneRepeatCalendarFail) -> Unit
            } else {
                fail = null
            }
            var complete: ((Any) -> Unit)?
            if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                var fnJS = (options.get("complete") as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = { _rest_complete_args: Any ->
                        @Suppress("UNCHECKED_CAST")
                        val _rest_complete_arg = options.get("complete") as UTSCallback
                        // 将Function1通过UTSCallback进行转换
                        val _rest_complete_rest_arg = _rest_complete_args
                        _rest_complete_arg.invoke(_rest_complete_rest_arg)
                    }

                    @Suppress("UNCHECKED_CAST")
                    val _rest_complete_arg = options.get("complete") as UTSCallback
                    _rest_complete_arg.fnJS = fnJS
                }
                @Suppress("UNCHECKED_CAST")
                complete = fnJS as (Any) -> Unit
            } else {
                complete = null
            }
            // repeatInterval and repeatEndTime sit between signature and the callbacks, in
            // constructor order.
            return AddPhoneRepeatCalendarOptions(title, startTime, allDay, notes, location, endTime, alarm, alarmOffset, path, signature, repeatInterval, repeatEndTime, success, fail, complete)
        }

        public fun registerUTSMethod() {
            // The id is tested with numberEquals, and any exception thrown in a branch leaves this
            // handler uncaught.
            UTSBridge.registerUTSMethod("_uni-calendar") { methodId: Number, args: Array<Any?> ->
                if (methodId.numberEquals(0)) {
                    // The labeled lambda is defined and then called immediately below, keeping
                    // each branch's checks and invocation in one scope.
                    val _parseParams: () -> Unit = _parseParams@{
                        val _args = args
                        // Exactly one argument is required. With zero or two arguments the call
                        // fails with, for example, "addPhoneCalendar parameters length error, got
                        // 2 parameters".
                        if (_args.size != 1) {
                            throw UTSError("addPhoneCalendar parameters length error, got " + _args.size + " parameters")
                        }
                        @Suppress("UNCHECKED_CAST", "UNUSED_FROM_ANY_CAST")
                        fun injection_invoke(options: UTSJSONObject) {
                            return addPhoneCalendar(createUTSAddPhoneCalendarOptions(options))
                        }
                        val options = _args[0]
                        // A null or non-object argument makes this cast throw before
                        // addPhoneCalendar is reached.
                        injection_invoke(options as UTSJSONObject)
                    }
                    _parseParams()
                } else if (methodId.numberEquals(1)) {
                    // Same checks as branch 0, but the argument is built through
                    // createUTSAddPhoneRepeatCalendarOptions.
                    val _parseParams: () -> Unit = _parseParams@{
                        val _args = args
                        if (_args.size != 1) {
                            throw UTSError("addPhoneRepeatCalendar parameters length error, got " + _args.size + " parameters")
                        }
                        @Suppress("UNCHECKED_CAST", "UNUSED_FROM_ANY_CAST")
                        fun injection_invoke(options: UTSJSONObject) {
                            return addPhoneRepeatCalendar(createUTSAddPhoneRepeatCalendarOptions(options))
                        }
                        val options = _args[0]
                        injection_invoke(options as UTSJSONObject)
                    }
                    _parseParams()
                } else {
                    // An unknown id such as 5 produces "methodId 5 not found in module
                    // _uni-calendar", with toString(10) printing the id in base 10.
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-calendar")
                }
            }
        }

    }
}
