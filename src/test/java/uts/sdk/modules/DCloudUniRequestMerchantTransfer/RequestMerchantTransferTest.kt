/*
 * Checks requestMerchantTransfer when the transfer cannot be done: the call reports fail and then
 * complete, never success, both with the same errMsg. Recorder logs each callback's name with its
 * errMsg into one list, so the order across callbacks is kept.
 */
package uts.sdk.modules.DCloudUniRequestMerchantTransfer

import io.dcloud.uniappxv.UniAppActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestMerchantTransferTest {
    private val calls = ArrayList<String>()

    private inner class Recorder(val name: String) : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? =
            calls.add(name + " " + (args[0] as RequestMerchantTransferGeneralCallbackResult).errMsg)
    }

    /**
     * Method id 0, given success, fail and complete after the caller's options.
     */
    private fun call(vararg options: Pair<String, Any?>) = UTSBridge.callUTSMethod(
        "_uni-requestMerchantTransfer", 0,
        arrayOf(_uO(*options, "success" to Recorder("success"), "fail" to Recorder("fail"), "complete" to Recorder("complete")))
    )

    @Test
    fun withoutWeChatTheTransferFailsAndStaysUnpaid() {
        Robolectric.buildActivity(UniAppActivity::class.java).setup()
        UniUTSMethodRegister.registerUTSMethod()
        // No WeChat is present in this environment, so fail and complete carry the message held in
        // tooOld.
        call("mchId" to "1900000109", "package" to "affffddafdfafddffda==", "appId" to "wx0000000000000000")
        val tooOld = "当前微信版本过低，请升级微信以使用该功能"
        assertEquals(listOf("fail $tooOld", "complete $tooOld"), calls)

        // mchId and package are required: without them the call throws before WeChat is asked.
        assertThrows(RuntimeException::class.java) { call("package" to "affffddafdfafddffda==") }
        // This call lacks mchId, and the one before lacks package.
        assertThrows(RuntimeException::class.java) { call("mchId" to "1900000109") }
        // The two calls that threw fired no callback, so only the first call's two entries remain.
        assertEquals(2, calls.size)
    }
}
