/*
 * Drives the gyroscope through GyroscopeNative, keeping two module flags and one shared callback
 * list. startGyroscope and stopGyroscope call native start or stop only when the started flag says
 * a change is needed, turning a nonzero native code into a fail object, and call complete after
 * success or fail. onGyroscopeChange binds the native listener once, starts the sensor if needed
 * and registers the callback, so native readings fan out to every callback in order.
 * offGyroscopeChange removes callbacks and unbinds the native listener once none remain.
 */
package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals

val GyroscopeUniErrorSubject: String = "uni-gyroscope"
val defaultGyroscopeInterval: String = "normal"

/**
 * Set when setListener is called and cleared when the last callback is removed, so
 * ensureNativeListener binds at most once per cycle.
 */
var nativeListenerBound: Boolean = false
/**
 * True only after a native start returned 0 and until a native stop returns 0.
 */
var started: Boolean = false

val GyroscopeUniErrors: Map<Number, String> = Map(_uA(
	_uA(601, "gyroscope unsupported"),
	_uA(602, "start gyroscope failed"),
	_uA(603, "stop gyroscope failed"),
	_uA(604, "gyroscope internal error"),

	_uA(701, "android sensor manager unavailable"),
	_uA(702, "android gyroscope sensor unavailable"),
	_uA(703, "android register listener failed"),
	_uA(704, "android sensor data invalid"),

	_uA(801, "ios gyroscope unavailable"),
	_uA(802, "ios motion manager init failed"),
	_uA(803, "ios start gyroscope failed"),
	_uA(804, "ios stop gyroscope failed"),

	_uA(501, "harmony gyroscope unavailable"),
	_uA(502, "harmony subscribe gyroscope failed"),
	_uA(503, "harmony unsubscribe gyroscope failed"),
	_uA(504, "harmony sensor data invalid"),

	_uA(901, "web gyroscope unsupported")
))

/**
 * Holds each callback once; hasCallback compares by reference, so a new lambda with the same body
 * counts as a different callback.
 */
val callbacks: UTSArray<(OnGyroscopeChangeCallbackResult) -> Unit> = UTSArray()

fun normalizeGyroscopeInterval(interval: String?): String
{
	// Any value other than game or ui, including null, becomes normal.
	return when (interval) {
		"game" -> "game"
		"ui" -> "ui"
		else -> defaultGyroscopeInterval
	}
}

fun createStartGyroscopeFail(errCode: Number, errMsg: String? = null, data: UTSJSONObject? = null, cause: UTSError? = null): StartGyroscopeFailImpl
{
	val fail = StartGyroscopeFailImpl(errCode)
	// An explicit message wins, then the table entry for the code, then an empty string when the
	// code is not in the table.
	fail.errMsg = errMsg ?: GyroscopeUniErrors.get(errCode) ?: ""
	fail.data = data
	if (cause != null) {
		fail.cause = cause
	}
	return fail
}

fun createStopGyroscopeFail(errCode: Number, errMsg: String? = null, data: UTSJSONObject? = null, cause: UTSError? = null): StopGyroscopeFailImpl
{
	val fail = StopGyroscopeFailImpl(errCode)
	fail.errMsg = errMsg ?: GyroscopeUniErrors.get(errCode) ?: ""
	fail.data = data
	if (cause != null) {
		fail.cause = cause
	}
	return fail
}

fun createStartGyroscopeSuccess(errMsg: String): StartGyroscopeSuccess = StartGyroscopeSuccess(errMsg)

fun createStopGyroscopeSuccess(errMsg: String): StopGyroscopeSuccess = StopGyroscopeSuccess(errMsg)

fun callStartSuccess(options: StartGyroscopeOptions?)
{
	val success = createStartGyroscopeSuccess("startGyroscope:ok")
	options?.success?.invoke(success)
	options?.complete?.invoke(success)
}

fun callStartFail(options: StartGyroscopeOptions?, fail: IStartGyroscopeFail)
{
	options?.fail?.invoke(fail)
	options?.complete?.invoke(fail)
}

fun callStopSuccess(options: StopGyroscopeOptions?)
{
	val success = createStopGyroscopeSuccess("stopGyroscope:ok")
	options?.success?.invoke(success)
	options?.complete?.invoke(success)
}

fun callStopFail(options: StopGyroscopeOptions?, fail: IStopGyroscopeFail)
{
	options?.fail?.invoke(fail)
	options?.complete?.invoke(fail)
}

fun hasCallback(callback: (OnGyroscopeChangeCallbackResult) -> Unit): Boolean
{
	var index = 0
	while (index < callbacks.length) {
		if (callbacks[index] == callback) {
			return true
		}
		index++
	}
	return false
}

fun removeCallback(callback: (OnGyroscopeChangeCallbackResult) -> Unit)
{
	var index = 0
	while (index < callbacks.length) {
		if (callbacks[index] == callback) {
			// Removes only the first match; since onGyroscopeChange never adds a callback twice,
			// that is the only one.
			callbacks.splice(index, 1)
			return
		}
		index++
	}
}

fun dispatchGyroscopeChange(x: Number, y: Number, z: Number)
{
	val result = OnGyroscopeChangeCallbackResult(x, y, z)
	var index = 0
	while (index < callbacks.length) {
		// All callbacks receive the same result object for one reading.
		callbacks[index].invoke(result)
		index++
	}
}

fun ensureNativeListener()
{
	if (nativeListenerBound) {
		return
	}
	GyroscopeNative.setListener(::dispatchGyroscopeChange)
	nativeListenerBound = true
}

fun mapStartNativeError(code: Number): IStartGyroscopeFail
{
	var errCode: Number = 604
	// Android platform codes are passed through, everything else maps to the generic start failure
	if (numberEquals(code, 701) || numberEquals(code, 702) || numberEquals(code, 703) || numberEquals(code, 704)) {
		// For example native code 703 stays 703, while 5 becomes 602; either way the native code
		// is kept in data as platformCode.
		errCode = code
	} else {
		errCode = 602
	}
	return createStartGyroscopeFail(errCode, "startGyroscope:fail", _uO("platformCode" to code))
}

fun mapStopNativeError(code: Number): IStopGyroscopeFail
{
	var errCode: Number = 604
	// Android platform codes are passed through, everything else maps to the generic stop failure
	if (numberEquals(code, 701) || numberEquals(code, 702) || numberEquals(code, 703) || numberEquals(code, 704)) {
		errCode = code
	} else {
		errCode = 603
	}
	return createStopGyroscopeFail(errCode, "stopGyroscope:fail", _uO("platformCode" to code))
}

fun onGyroscopeChange(callback: (OnGyroscopeChangeCallbackResult) -> Unit)
{
	ensureNativeListener()
	if (!started) {
		// Called with no options, so no success or fail callback runs for this implicit start.
		startGyroscope()
	}
	if (hasCallback(callback)) {
		return
	}
	callbacks.push(callback)
}

fun offGyroscopeChange(callback: ((OnGyroscopeChangeCallbackResult) -> Unit)? = null)
{
	if (callback == null) {
		// Passing null clears every callback by truncating the list in place.
		callbacks.length = 0
	} else {
		removeCallback(callback)
	}
	// The native listener is removed only when the list is empty, which also lets the next on or
	// start call bind it again.
	if (numberEquals(callbacks.length, 0)) {
		GyroscopeNative.removeListener()
		nativeListenerBound = false
	}
}

fun startGyroscope(options: StartGyroscopeOptions? = null)
{
	ensureNativeListener()
	// A repeated start reports success without calling native start again, so a new interval is
	// not applied.
	if (started) {
		callStartSuccess(options)
		return
	}
	val code = GyroscopeNative.start(normalizeGyroscopeInterval(options?.interval))
	// Any nonzero native code is a failure; started stays false so a later call tries native start
	// again.
	if (code != 0) {
		callStartFail(options, mapStartNativeError(code))
		return
	}
	started = true
	callStartSuccess(options)
}

fun stopGyroscope(options: StopGyroscopeOptions? = null)
{
	// Stopping while not started succeeds without touching native code.
	if (!started) {
		callStopSuccess(options)
		return
	}
	val code = GyroscopeNative.stop()
	if (code != 0) {
		callStopFail(options, mapStopNativeError(code))
		return
	}
	started = false
	callStopSuccess(options)
}
