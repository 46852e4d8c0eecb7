/*
 * Exposes the module's provisioning functions to the JavaScript side through one dispatcher
 * registered under the name "mppt-wifi-provision". registerUTSMethod installs a lambda that takes
 * a numeric method id and an argument array. For each id it checks the argument count and turns
 * JSON option objects into typed option classes through the three create helpers. It also wraps JS
 * callbacks as Kotlin function values and forwards everything to the matching top-level function.
 * Each wrapper is stored back on its UTSCallback with setFnJS, so later calls with the same
 * callback reuse it, and wrong counts or unknown ids raise UTSError.
 */
package uts.sdk.modules.mpptWifiProvision

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

public class UniUTSMethodRegister {
	public companion object {


		/**
		 * Both "ssid" and "pwd" are cast to non-null String, so a missing key or a non-string
		 * value throws at the cast, before any provisioning starts.
		 */
		fun createUTSStartAirkissOptions(options: UTSJSONObject): StartAirkissOptions {
			val ssid = options.get("ssid") as String
			val pwd = options.get("pwd") as String
			var _ssid = ssid;
			var _pwd = pwd;
			return StartAirkissOptions(
				_ssid!!, _pwd!!
			)
		}

		/**
		 * Only "ssid" and "pwd" are required here. "bssid", "broadcast" and "type" are cast to
		 * nullable types, so an absent key becomes null and is passed through unchanged. A value
		 * of the wrong type, such as a string for "broadcast", still throws.
		 */
		fun createUTSStartConfigOptions(options: UTSJSONObject): StartConfigOptions {
			val ssid = options.get("ssid") as String
			val pwd = options.get("pwd") as String
			val bssid = options.get("bssid") as String?
			val broadcast = options.get("broadcast") as Number?
			val type = options.get("type") as Number?
			var _ssid = ssid;
			var _pwd = pwd;
			var _bssid = bssid;
			var _broadcast = broadcast;
			var _type = type;
			return StartConfigOptions(
				_ssid!!, _pwd!!, _bssid, _broadcast, _type
			)
		}

		/**
		 * Unlike the config builder, all four keys are required: "bssid" must be a String and
		 * "broadcast" a Number, otherwise the cast throws.
		 */
		fun createUTSStartEsptouchOptions(options: UTSJSONObject): StartEsptouchOptions {
			val ssid = options.get("ssid") as String
			val pwd = options.get("pwd") as String
			val bssid = options.get("bssid") as String
			val broadcast = options.get("broadcast") as Number
			var _ssid = ssid;
			var _pwd = pwd;
			var _bssid = bssid;
			var _broadcast = broadcast;
			return StartEsptouchOptions(
				_ssid!!, _pwd!!, _bssid!!, _broadcast
			)
		}

		/**
		 * Must run before JS can reach any of these functions, since the dispatcher only exists
		 * once this registration call has been made.
		 */
		fun registerUTSMethod() {
			// The numeric id alone selects the function: 0 to 16 each map to one branch, so
			// renumbering a branch changes which function a given id reaches.
			UTSBridge.registerUTSMethod("mppt-wifi-provision", { methodId, args ->
				if (numberEquals(methodId, 0)) {
					run {
						// Functions that take no parameters reject extra arguments with an error
						// instead of ignoring them.
						if (args.size != 0) {
							throw UTSError(
								"isLocationServiceEnabled parameters length error, got " + args.size + " parameters"
							)
						}
						// The function's return value is handed straight back to the caller as the
						// method result.
						return@registerUTSMethod isLocationServiceEnabled()
					}
				} else if (numberEquals(methodId, 1)) {
					run {
						if (args.size != 0) {
							throw UTSError(
								"describeWifiReadState parameters length error, got " + args.size + " parameters"
							)
						}
						return@registerUTSMethod describeWifiReadState()
					}
				} else if (numberEquals(methodId, 2)) {
					run {
						if (args.size != 0) {
							throw UTSError(
								"bindSoftApNetwork parameters length error, got " + args.size + " parameters"
							)
						}
						return@registerUTSMethod bindSoftApNetwork()
					}
				} else if (numberEquals(methodId, 3)) {
					run {
						if (args.size != 0) {
							throw UTSError(
								"unbindSoftApNetwork parameters length error, got " + args.size + " parameters"
							)
						}
						// unbindSoftApNetwork yields no value, so Unit is returned explicitly to
						// give the bridge a result.
						unbindSoftApNetwork()
						return@registerUTSMethod Unit
					}
				} else if (numberEquals(methodId, 4)) {
					run {
						if (args.size != 0) {
							throw UTSError(
								"hasPreciseLocationPermission parameters length error, got " + args.size + " parameters"
							)
						}
						return@registerUTSMethod hasPreciseLocationPermission()
					}
				} else if (numberEquals(methodId, 5)) {
					run {
						if (args.size != 0) {
							throw UTSError(
								"hasAnyLocationPermission parameters length error, got " + args.size + " parameters"
							)
						}
						return@registerUTSMethod hasAnyLocationPermission()
					}
				} else if (numberEquals(methodId, 6)) {
					run {
						if (args.size != 0) {
							throw UTSError(
								"hasWifiPermission parameters length error, got " + args.size + " parameters"
							)
						}
						return@registerUTSMethod hasWifiPermission()
					}
				} else if (numberEquals(methodId, 7)) {
					run {
						if (args.size != 0) {
							throw UTSError(
								"describeWifiPermissionState parameters length error, got " + args.size + " parameters"
							)
						}
						return@registerUTSMethod describeWifiPermissionState()
					}
				} else if (numberEquals(methodId, 8)) {
					run {
						if (args.size != 1) {
							throw UTSError(
								"requestWifiPermission parameters length error, got " + args.size + " parameters"
							)
						}
						// getFnJS returns the Kotlin function cached on this callback, if any.
						// When it is null, a lambda that forwards both Booleans to invoke is built
						// and stored with setFnJS. For example, a second requestWifiPermission
						// call with the same JS callback gets the stored lambda back and builds
						// nothing new.
						var callback0Callback = (args[0] as UTSCallback).getFnJS();
						if (callback0Callback == null) {
							callback0Callback = { arg0: Boolean, arg1: Boolean ->

								(args[0] as UTSCallback).invoke(arg0, arg1)
							};
							(args[0] as UTSCallback).setFnJS(callback0Callback)
						}
						requestWifiPermission(callback0Callback as (Boolean, Boolean) -> Unit)
						return@registerUTSMethod Unit
					}
				} else if (numberEquals(methodId, 9)) {
					run {
						if (args.size != 1) {
							throw UTSError(
								"openExternalUrl parameters length error, got " + args.size + " parameters"
							)
						}
						// The single argument is cast to String, so a non-string URL throws here
						// rather than inside openExternalUrl.
						return@registerUTSMethod openExternalUrl(args[0] as String)
					}
				} else if (numberEquals(methodId, 10)) {
					run {
						if (args.size != 1) {
							throw UTSError(
								"getWifiName parameters length error, got " + args.size + " parameters"
							)
						}
						// Same caching pattern as above, but the wrapper forwards one
						// ProvisionResult to invoke.
						var callback0Callback = (args[0] as UTSCallback).getFnJS();
						if (callback0Callback == null) {
							callback0Callback = { callbackOptions: ProvisionResult ->

								(args[0] as UTSCallback).invoke(callbackOptions)
							};
							(args[0] as UTSCallback).setFnJS(callback0Callback)
						}
						getWifiName(callback0Callback as (ProvisionResult) -> Unit)
						return@registerUTSMethod Unit
					}
				} else if (numberEquals(methodId, 11)) {
					run {
						if (args.size != 2) {
							throw UTSError(
								"startEsptouch parameters length error, got " + args.size + " parameters"
							)
						}
						// Options are parsed before the callback is wrapped, so a malformed
						// options object throws before any wrapper is cached on args[1].
						val options : StartEsptouchOptions = UniUTSMethodRegister.createUTSStartEsptouchOptions(args[0] as UTSJSONObject) ;
						var callback1Callback = (args[1] as UTSCallback).getFnJS();
						if (callback1Callback == null) {
							callback1Callback = { callbackOptions: ProvisionResult ->

								(args[1] as UTSCallback).invoke(callbackOptions)
							};
							(args[1] as UTSCallback).setFnJS(callback1Callback)
						}
						startEsptouch(options, callback1Callback as (ProvisionResult) -> Unit)
						return@registerUTSMethod Unit
					}
				} else if (numberEquals(methodId, 12)) {
					run {
						if (args.size != 2) {
							throw UTSError(
								"startAirkiss parameters length error, got " + args.size + " parameters"
							)
						}
						// Only ssid and pwd are read for Airkiss; any other keys in the object are
						// ignored.
						val options : StartAirkissOptions = UniUTSMethodRegister.createUTSStartAirkissOptions(args[0] as UTSJSONObject) ;
						var callback1Callback = (args[1] as UTSCallback).getFnJS();
						if (callback1Callback == null) {
							callback1Callback = { callbackOptions: ProvisionResult ->

								(args[1] as UTSCallback).invoke(callbackOptions)
							};
							(args[1] as UTSCallback).setFnJS(callback1Callback)
						}
						startAirkiss(options, callback1Callback as (ProvisionResult) -> Unit)
						return@registerUTSMethod Unit
					}
				} else if (numberEquals(methodId, 13)) {
					run {
						if (args.size != 2) {
							throw UTSError(
								"startConfig parameters length error, got " + args.size + " parameters"
							)
						}
						// Uses the lenient builder, so a JS object with only ssid and pwd is
						// accepted here, while the same object would fail for startEsptouch.
						val options : StartConfigOptions = UniUTSMethodRegister.createUTSStartConfigOptions(args[0] as UTSJSONObject) ;
						var callback1Callback = (args[1] as UTSCallback).getFnJS();
						if (callback1Callback == null) {
							callback1Callback = { callbackOptions: ProvisionResult ->

								(args[1] as UTSCallback).invoke(callbackOptions)
							};
							(args[1] as UTSCallback).setFnJS(callback1Callback)
						}
						startConfig(options, callback1Callback as (ProvisionResult) -> Unit)
						return@registerUTSMethod Unit
					}
				} else if (numberEquals(methodId, 14)) {
					run {
						// The callback is optional. With zero arguments cancel receives null. With
						// one argument, a JS null also maps to null, so cancel() and cancel(null)
						// reach the same call. Two or more arguments raise an error.
						when (args.size) {
							0 -> {
								cancel(null)
								return@registerUTSMethod Unit
							}
							1 -> {
								// The null check must come before the cast, because casting null
								// to UTSCallback would throw.
								val callback : ((ProvisionResult?) -> Unit)? = if (args[0] != null) {
									var callback0Callback = (args[0] as UTSCallback).getFnJS();
									if (callback0Callback == null) {
										// The wrapper's parameter is nullable, so a null result is
										// forwarded to the JS callback as is.
										callback0Callback = { callbackOptions: ProvisionResult? ->

											(args[0] as UTSCallback).invoke(callbackOptions)
										};
										(args[0] as UTSCallback).setFnJS(callback0Callback)
									}
									callback0Callback as (ProvisionResult?) -> Unit
								} else {
									null
								}
								cancel(callback)
								return@registerUTSMethod Unit
							}
							else -> throw UTSError(
								"cancel parameters length error, got " + args.size + " parameters"
							)
						}
					}
				} else if (numberEquals(methodId, 15)) {
					run {
						when (args.size) {
							0 -> {
								// Same optional-callback handling as cancel: no argument and a
								// null argument both become a null callback.
								goAppSettingPage(null)
								return@registerUTSMethod Unit
							}
							1 -> {
								val callback : ((ProvisionResult?) -> Unit)? = if (args[0] != null) {
									var callback0Callback = (args[0] as UTSCallback).getFnJS();
									if (callback0Callback == null) {
										callback0Callback = { callbackOptions: ProvisionResult? ->

											(args[0] as UTSCallback).invoke(callbackOptions)
										};
										(args[0] as UTSCallback).setFnJS(callback0Callback)
									}
									callback0Callback as (ProvisionResult?) -> Unit
								} else {
									null
								}
								goAppSettingPage(callback)
								return@registerUTSMethod Unit
							}
							else -> throw UTSError(
								"goAppSettingPage parameters length error, got " + args.size + " parameters"
							)
						}
					}
				} else if (numberEquals(methodId, 16)) {
					run {
						when (args.size) {
							0 -> {
								// Same optional-callback handling as cancel, applied to
								// goLocationSettingPage.
								goLocationSettingPage(null)
								return@registerUTSMethod Unit
							}
							1 -> {
								val callback : ((ProvisionResult?) -> Unit)? = if (args[0] != null) {
									var callback0Callback = (args[0] as UTSCallback).getFnJS();
									if (callback0Callback == null) {
										callback0Callback = { callbackOptions: ProvisionResult? ->

											(args[0] as UTSCallback).invoke(callbackOptions)
										};
										(args[0] as UTSCallback).setFnJS(callback0Callback)
									}
									callback0Callback as (ProvisionResult?) -> Unit
								} else {
									null
								}
								goLocationSettingPage(callback)
								return@registerUTSMethod Unit
							}
							else -> throw UTSError(
								"goLocationSettingPage parameters length error, got " + args.size + " parameters"
							)
						}
					}
				} else {
					// Reached for any id outside 0 to 16. toString(10) prints the id in base ten,
					// so id 17 yields "methodId 17 not found in module mppt-wifi-provision".
					throw UTSError("methodId " + (methodId).toString(10) + " not found in module mppt-wifi-provision")
				}
			})
		}
	}
}
