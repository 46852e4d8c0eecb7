// Stand-in for the uni-app x runtime: the host's Android side as UTS code sees it (the app
// context, the host activity, its activity results and permission requests), the providers the
// app is configured with, and setTimeout on the main thread.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** A configured provider of a service (oauth, share, payment, push, location). */
open class UniProvider(open val id: String)

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
    private val pendingPermissions = HashMap<Int, Pair<(Boolean, UTSArray<String>) -> Unit, (Boolean, UTSArray<String>) -> Unit>>()
    private var nextRequestCode = 0x5A00

    /** The providers the host holds per service, as the real host holds the app's configured ones. */
    val providers: HashMap<String, UTSArray<UniProvider>> = HashMap()

    /** Told of each permission request: "request" when it starts, "confirm" when Android asks the user, "complete". */
    val permissionRequestListeners = CopyOnWriteArrayList<(String, UTSArray<String>) -> Unit>()

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun getAppCachePath(): String = appContext!!.cacheDir.absolutePath

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        synchronized(resultListeners) { resultListeners.add(listener) }
    }

    fun offAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        synchronized(resultListeners) { resultListeners.remove(listener) }
    }

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Asks Android; granted gets (all granted, granted list), denied gets (do not ask again, denied list). */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (Boolean, UTSArray<String>) -> Unit,
        denied: (Boolean, UTSArray<String>) -> Unit
    ) {
        permissionRequestListeners.forEach { it("request", permissions) }
        if (checkSystemPermissionGranted(activity, permissions)) {
            permissionRequestListeners.forEach { it("complete", permissions) }
            granted(true, permissions)
            return
        }
        val code = nextRequestCode++
        pendingPermissions[code] = Pair(granted, denied)
        permissionRequestListeners.forEach { it("confirm", permissions) }
        activity.requestPermissions(permissions.toTypedArray(), code)
    }

    /** The host activity's start: the app context and activity become known. */
    internal fun attach(activity: Activity) {
        appContext = activity.applicationContext
        uniActivity = activity
    }

    internal fun detach(activity: Activity) {
        if (uniActivity === activity) uniActivity = null
    }

    internal fun deliverActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Listeners remove themselves while results are delivered, so deliver over a copy.
        val copy = synchronized(resultListeners) { ArrayList(resultListeners) }
        copy.forEach { it(requestCode, resultCode, data) }
    }

    internal fun deliverPermissionResult(activity: Activity, requestCode: Int, permissions: Array<out String>, results: IntArray) {
        val callbacks = pendingPermissions.remove(requestCode) ?: return
        val asked = UTSArray<String>().apply { addAll(permissions) }
        permissionRequestListeners.forEach { it("complete", asked) }
        val grantedList = UTSArray<String>()
        val deniedList = UTSArray<String>()
        permissions.forEachIndexed { i, p ->
            if (i < results.size && results[i] == PackageManager.PERMISSION_GRANTED) grantedList.add(p) else deniedList.add(p)
        }
        if (grantedList.isNotEmpty()) {
            callbacks.first(deniedList.isEmpty(), grantedList)
        } else {
            callbacks.second(deniedList.none { activity.shouldShowRequestPermissionRationale(it) }, deniedList)
        }
    }
}

fun UTSAndroid.getProviders(service: String): UTSArray<UniProvider> = providers[service] ?: UTSArray()

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs callback on the main thread after delay milliseconds. */
fun setTimeout(callback: () -> Unit, delay: Number): Number {
    mainHandler.postDelayed(callback, delay.toLong())
    return 0
}
