// Stand-in for the uni-app x runtime: the host's app activity, which runs the app's pages. Here it
// registers every module once per process when the app starts, as the runtime does, makes the app
// context and activity known to UTS code and hands on its results.
package io.dcloud.uniappxv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.generated.StaticUTSAutoRegister

open class UniAppActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.attach(this)
        if (!modulesRegistered) {
            modulesRegistered = true
            StaticUTSAutoRegister.registerAll()
        }
    }

    override fun onDestroy() {
        UTSAndroid.detach(this)
        super.onDestroy()
    }

    @Deprecated("Activity results reach UTS code through UTSAndroid.onAppActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.deliverActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.deliverPermissionResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        private var modulesRegistered = false
    }
}
