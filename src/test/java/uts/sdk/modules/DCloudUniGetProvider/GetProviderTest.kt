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
    private class Recorder : UTSCallback() {
        val results = ArrayList<Any?>()
        override fun invoke(vararg args: Any?): Any? = results.add(args[0])
    }

    private val weixin = UniProvider("weixin")

    private fun call(id: Int, vararg args: Any?) = UTSBridge.callUTSMethod("_uni-getProvider", id, arrayOf(*args))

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
        val success = Recorder()
        val complete = Recorder()
        call(0, _uO("service" to "oauth", "success" to success, "complete" to complete))
        val res = success.results.single() as GetProviderSuccess
        assertEquals(listOf("oauth", listOf("weixin"), listOf(weixin)), listOf(res.service, res.provider, res.providers))
        assertEquals(1, complete.results.size)

        val sync = call(1, _uO("service" to "oauth")) as GetProviderSyncSuccess
        assertEquals(listOf(listOf("weixin"), listOf(weixin)), listOf(sync.provider, sync.providers))
        assertEquals(listOf("share", emptyList<String>()), (call(1, _uO("service" to "share")) as GetProviderSyncSuccess).let { listOf(it.service, it.provider) })
    }

    @Test
    fun anUnsupportedServiceFailsOnceAndCompletesOnce() {
        val fail = Recorder()
        val complete = Recorder()
        call(0, _uO("service" to "video", "fail" to fail, "complete" to complete))
        val err = fail.results.single() as UniError
        assertEquals(listOf<Any>(110600, "uni-Provider", "Parameter service invalid."), listOf(err.errCode, err.errSubject, err.errMsg))
        assertEquals(1, complete.results.size)
        assertEquals(0, (call(1, _uO("service" to "video")) as GetProviderSyncSuccess).providers.size)
    }
}
