/*
 * Registers a single dispatcher with UTSBridge under the module name "mppt-fault-monitor". The
 * dispatcher turns a numeric methodId and an argument array into a call on one of the module's
 * functions. Ids 0 through 14 each map to one function. Each branch first checks args.size, then
 * casts each element to the declared parameter type and returns the function's result. A wrong
 * argument count or an unknown id ends in a UTSError whose message names the function or the id.
 */
package uts.sdk.modules.mpptFaultMonitor

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		/**
		 * Nothing is routed for this module until this runs, and the lambda passed here is the
		 * only handler it installs.
		 */
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("mppt-fault-monitor", fun(methodId: Number, args: Array<Any>): Any? {
				// Branches test methodId in order with numberEquals. Each matching branch either
				// returns or throws, so control falls through to the final throw only when no id
				// matches.
				if (numberEquals(methodId, (0))) {
					when (args.size) {
						0 -> return hasFaultMonitorPlugin()
						else -> throw UTSError("hasFaultMonitorPlugin parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (1))) {
					when (args.size) {
						// Missing trailing arguments become null, so one argument calls
						// startFaultMonitor(args[0], null). The String? casts let null through but
						// fail on any non-String value.
						0 -> return startFaultMonitor(null, null)
						1 -> return startFaultMonitor(args[0] as String?, null)
						2 -> return startFaultMonitor(args[0] as String?, args[1] as String?)
						else -> throw UTSError("startFaultMonitor parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (2))) {
					when (args.size) {
						0 -> return stopFaultMonitor()
						else -> throw UTSError("stopFaultMonitor parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (3))) {
					when (args.size) {
						// Only exactly five arguments are accepted, with no defaults. The Boolean
						// and Number casts are non-null, so a null in slot 0, 1 or 4 fails the
						// cast.
						5 -> return updateFaultMonitorState(args[0] as Boolean, args[1] as Number, args[2] as String?, args[3] as String?, args[4] as Boolean)
						else -> throw UTSError("updateFaultMonitorState parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (4))) {
					when (args.size) {
						// Uses the same padding as startFaultMonitor, passing absent arguments as
						// null.
						0 -> return setFaultAlert(null, null)
						1 -> return setFaultAlert(args[0] as String?, null)
						2 -> return setFaultAlert(args[0] as String?, args[1] as String?)
						else -> throw UTSError("setFaultAlert parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (5))) {
					when (args.size) {
						0 -> return clearFaultAlert()
						else -> throw UTSError("clearFaultAlert parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (6))) {
					when (args.size) {
						0 -> return isFaultMonitorRunning()
						else -> throw UTSError("isFaultMonitorRunning parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (7))) {
					when (args.size) {
						0 -> return hasFaultNotificationPermission()
						else -> throw UTSError("hasFaultNotificationPermission parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (8))) {
					when (args.size) {
						0 -> return requestFaultNotificationPermission()
						else -> throw UTSError("requestFaultNotificationPermission parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (9))) {
					when (args.size) {
						// Takes up to six optional strings, padded with null from the right. For
						// example, three arguments call syncFaultAuth(args[0], args[1], args[2],
						// null, null, null).
						0 -> return syncFaultAuth(null, null, null, null, null, null)
						1 -> return syncFaultAuth(args[0] as String?, null, null, null, null, null)
						2 -> return syncFaultAuth(args[0] as String?, args[1] as String?, null, null, null, null)
						3 -> return syncFaultAuth(args[0] as String?, args[1] as String?, args[2] as String?, null, null, null)
						4 -> return syncFaultAuth(args[0] as String?, args[1] as String?, args[2] as String?, args[3] as String?, null, null)
						5 -> return syncFaultAuth(args[0] as String?, args[1] as String?, args[2] as String?, args[3] as String?, args[4] as String?, null)
						6 -> return syncFaultAuth(args[0] as String?, args[1] as String?, args[2] as String?, args[3] as String?, args[4] as String?, args[5] as String?)
						else -> throw UTSError("syncFaultAuth parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (10))) {
					when (args.size) {
						0 -> return startBackgroundPoll()
						else -> throw UTSError("startBackgroundPoll parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (11))) {
					when (args.size) {
						0 -> return isFaultPollServiceRegistered()
						else -> throw UTSError("isFaultPollServiceRegistered parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (12))) {
					when (args.size) {
						0 -> return isFaultPollServiceRunning()
						else -> throw UTSError("isFaultPollServiceRunning parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (13))) {
					when (args.size) {
						0 -> return playTransientWarn()
						else -> throw UTSError("playTransientWarn parameters length error, got " + args.size + " parameters")
					}
				} else if (numberEquals(methodId, (14))) {
					when (args.size) {
						0 -> return stopBackgroundPoll()
						else -> throw UTSError("stopBackgroundPoll parameters length error, got " + args.size + " parameters")
					}
				}
				// Reached only for an id outside 0 through 14; toString(methodId, 10) renders it
				// in decimal for the message.
				throw UTSError("methodId " + toString(methodId, 10) + " not found in module mppt-fault-monitor")
			}
			)
		}
	}
}
