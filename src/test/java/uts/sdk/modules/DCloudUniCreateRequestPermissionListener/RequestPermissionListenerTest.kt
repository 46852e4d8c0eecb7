/*
 * Checks that a listener from the createRequestPermissionListener module hears each phase of a
 * permission request the app makes through another module. Methods 1 to 3 attach the request,
 * confirm and complete callbacks to the listener from method 0, and method 4 stops it. Method 8 of
 * mppt-fault-monitor makes the POST_NOTIFICATIONS request.
 */
package uts.sdk.modules.DCloudUniCreateRequestPermissionListener

import android.Manifest
import android.content.pm.PackageManager
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestPermissionListenerTest {
    private val heard = ArrayList<String>()

    private inner class Recorder(val phase: String) : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = heard.add("$phase ${args[0]}")
    }

    private fun call(id: Int, vararg args: Any?) = UTSBridge.callUTSMethod("_uni-createRequestPermissionListener", id, arrayOf(*args))

    @Test
    fun listenerHearsEachPhaseOfTheAppsRequestUntilStopped() {
        val activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.mpptFaultMonitor.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.mpptFaultMonitor.FaultAppCtx.capture(activity) // this process's app, not an earlier test's
        val listener = call(0)
        call(1, listener, Recorder("request"))
        call(2, listener, Recorder("confirm"))
        call(3, listener, Recorder("complete"))

        // requestFaultNotificationPermission: Android asks the user, who denies.
        UTSBridge.callUTSMethod("mppt-fault-monitor", 8, arrayOf())
        val perms = "[${Manifest.permission.POST_NOTIFICATIONS}]"
        // Request and confirm fire before the user answers; complete waits for the result.
        assertEquals(listOf("request $perms", "confirm $perms"), heard)
        val asked = shadowOf(activity).lastRequestedPermission
        // A denial still ends in complete.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("request $perms", "confirm $perms", "complete $perms"), heard)

        call(4, listener)
        UTSBridge.callUTSMethod("mppt-fault-monitor", 8, arrayOf())
        // After the stop, a new request adds nothing.
        assertEquals(3, heard.size)
    }
}
