/*
 * Starts the host activity once, then calls a method of each of the eight modules through
 * UTSBridge by module name and method id, as the JavaScript side does. Async methods report
 * through cb into got in call order, while sync ones return their values directly. The final loop
 * checks that every module rejects an unknown method id with the same message format.
 */
package io.dcloud.uts.generated

import io.dcloud.uniapp.UniError
import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UniProvider
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.DCloudUniCreateRequestPermissionListener.RequestPermissionListener
import uts.sdk.modules.DCloudUniGetProvider.GetProviderSyncSuccess
import uts.sdk.modules.DCloudUniGyroscope.StopGyroscopeSuccess
import uts.sdk.modules.DCloudUniRequestMerchantTransfer.RequestMerchantTransferGeneralCallbackResult

/** The app's start registers the tree's eight modules; the JavaScript side reaches each by its name. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val got = ArrayList<Any?>()
    /**
     * A getter, so each use builds a new callback; every one of them appends its first argument to
     * got.
     */
    private val cb get() = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = got.add(args[0])
    }

    private fun call(module: String, methodId: Int, vararg args: Any?): Any? = UTSBridge.callUTSMethod(module, methodId, arrayOf(*args))

    @Test
    fun startRegistersEveryModuleOfTheTree() {
        // Providers are set before the activity starts, so getProvider later finds weixin under
        // oauth.
        UTSAndroid.providers["oauth"] = _uA(UniProvider("weixin"))
        Robolectric.buildActivity(UniAppActivity::class.java).setup()

        assertEquals(true, call("mppt-fault-monitor", 0))
        assertEquals(false, call("mppt-wifi-provision", 5))
        // An empty title makes the calendar fail with 601, the first entry in got.
        call("_uni-calendar", 0, _uO("title" to "", "startTime" to 1, "fail" to cb))
        call("_uni-gyroscope", 3, _uO("success" to cb, "fail" to cb))
        call("_uni-phoneContact", 0, _uO("firstName" to "", "fail" to cb))
        call("_uni-requestMerchantTransfer", 0, _uO("mchId" to "1900000109", "package" to "p", "fail" to cb))
        // Method 0 creates a listener, and method 4 takes it back; neither reports into got.
        val listener = call("_uni-createRequestPermissionListener", 0) as RequestPermissionListener
        call("_uni-createRequestPermissionListener", 4, listener)
        val providers = call("_uni-getProvider", 1, _uO("service" to "oauth")) as GetProviderSyncSuccess
        assertEquals(listOf("weixin"), providers.provider.toList())
        // The order is: calendar fail, gyroscope success, phone contact fail for an empty
        // firstName, merchant transfer fail message.
        assertEquals(listOf<Any?>(601, "stopGyroscope:ok", 601, "当前微信版本过低，请升级微信以使用该功能"), got.map {
            if (it is UniError) it.errCode else (it as? StopGyroscopeSuccess)?.errMsg ?: (it as RequestMerchantTransferGeneralCallbackResult).errMsg
        })

        for (module in listOf("mppt-fault-monitor", "mppt-wifi-provision", "_uni-calendar", "_uni-gyroscope", "_uni-phoneContact",
                "_uni-createRequestPermissionListener", "_uni-requestMerchantTransfer", "_uni-getProvider")) {
            // No module has method id 99, so each must throw a UTSError naming the id and the
            // module.
            assertEquals("methodId 99 not found in module $module", assertThrows(UTSError::class.java) { call(module, 99) }.message)
        }
    }
}
