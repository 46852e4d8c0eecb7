/*
 * Turns the host's single phase-tagged permission callback into three separately settable
 * callbacks. The host listener is added in the constructor, so events arrive as soon as the object
 * exists. A callback set later misses phases that have already passed, and stop removes the same
 * lambda instance that was added.
 */
package uts.sdk.modules.DCloudUniCreateRequestPermissionListener

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Hears every permission request the host makes from its creation until stop: the permissions
 * when the request starts, when the system asks the user, and when it completes.
 */
open class RequestPermissionListener : UTSObject() {
	private var requestCallback: ((permissions: UTSArray<String>) -> Unit)? = null
	private var confirmCallback: ((permissions: UTSArray<String>) -> Unit)? = null
	private var completeCallback: ((permissions: UTSArray<String>) -> Unit)? = null

	/**
	 * A phase other than the three names, or one whose callback is unset, is ignored.
	 */
	private val hostListener = { phase: String, permissions: UTSArray<String> ->
		when (phase) {
			"request" -> requestCallback?.invoke(permissions)
			"confirm" -> confirmCallback?.invoke(permissions)
			"complete" -> completeCallback?.invoke(permissions)
		}
	}

	init {
		UTSAndroid.permissionRequestListeners.add(hostListener)
	}

	/**
	 * Setting again replaces the earlier callback; the same holds for onConfirm and onComplete.
	 */
	fun onRequest(callback: (permissions: UTSArray<String>) -> Unit) {
		requestCallback = callback
	}

	fun onConfirm(callback: (permissions: UTSArray<String>) -> Unit) {
		confirmCallback = callback
	}

	fun onComplete(callback: (permissions: UTSArray<String>) -> Unit) {
		completeCallback = callback
	}

	fun stop() {
		UTSAndroid.permissionRequestListeners.remove(hostListener)
	}
}
