/*
 * Checks getProvider in its async form (method 0) and sync form (method 1) against the providers
 * registered in UTSAndroid.providers. setUp registers weixin under oauth. tearDown removes it,
 * because that map is static and would otherwise carry into later tests in the JVM.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniProvider
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetProviderTest {
    private val calls = ArrayList<Pair<String, Any?>>()

    private inner class Recorder(val name: String) : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = calls.add(name to args[0])
    }

    private val weixin = UniProvider("weixin")

    private fun call(id: Int, vararg args: Any?) = UTSBridge.callUTSMethod("_uni-getProvider", id, arrayOf(*args))

    /** getProvider with all three callbacks: what each received, in order. */
    private fun getProvider(service: String): List<Pair<String, Any?>> {
        calls.clear()
        call(0, _uO("service" to service, "success" to Recorder("success"), "fail" to Recorder("fail"), "complete" to Recorder("complete")))
        return calls
    }

    @Before
    fun setUp() {
        UTSAndroid.providers["oauth"] = _uA(weixin)
        UniUTSMethodRegister.registerUTSMethod()
    }

    @After
    fun tearDown() {
        UTSAndroid.providers.remove("oauth")
    }

    @Test
    fun givesTheHostsProvidersOfAService() {
        val results = getProvider("oauth")
        assertEquals(listOf("success", "complete"), results.map { it.first })
        val res = results[0].second as GetProviderSuccess
        // provider holds the names and providers the objects.
        assertEquals(listOf("oauth", listOf("weixin"), listOf(weixin)), listOf(res.service, res.provider, res.providers))

        val sync = call(1, _uO("service" to "oauth")) as GetProviderSyncSuccess
        assertEquals(listOf(listOf("weixin"), listOf(weixin)), listOf(sync.provider, sync.providers))
        // "share", with nothing registered, succeeds with an empty name list.
        assertEquals(listOf("share", emptyList<String>()), (call(1, _uO("service" to "share")) as GetProviderSyncSuccess).let { listOf(it.service, it.provider) })
    }

    @Test
    fun anUnsupportedServiceFailsOnceAndCompletesOnce() {
        val results = getProvider("video")
        assertEquals(listOf("fail", "complete"), results.map { it.first })
        val err = results[0].second as UniError
        // The async form fails with 110600 for "video", yet the sync form on the next line returns
        // success with no providers.
        assertEquals(listOf<Any>(110600, "uni-Provider", "Parameter service invalid."), listOf(err.errCode, err.errSubject, err.errMsg))
        assertEquals(0, (call(1, _uO("service" to "video")) as GetProviderSyncSuccess).providers.size)
    }
}
