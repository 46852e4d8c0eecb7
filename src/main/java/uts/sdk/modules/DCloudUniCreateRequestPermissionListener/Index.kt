/*
 * Each call builds a new listener, already registered with the host.
 */
package uts.sdk.modules.DCloudUniCreateRequestPermissionListener

val createRequestPermissionListener = fun(): RequestPermissionListener {
	return RequestPermissionListener()
}
