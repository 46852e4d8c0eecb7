/*
 * Checks that WeChat replies reach the app's entry activity and are forwarded to JavaScript
 * listeners. reply packs a response into a bundle and sends it to this package with the SDK's
 * MMessageActV2. It then checks that the started component is a wxapi alias that resolves to
 * WXEntryActivity, and runs that activity with the intent. The test then looks at the activity
 * finishing and at the events the listener recorded.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import io.dcloud.uniapp.extapi.emitListeners
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val events = ArrayList<Pair<String, UTSJSONObject>>()
    /**
     * One lambda instance, so the reference the test adds to emitListeners is the same one
     * tearDown removes.
     */
    private val js = { name: String, data: UTSJSONObject -> events.add(name to data); Unit }

    @After
    fun tearDown() {
        emitListeners.remove(js)
    }

    /** Sends the reply as WeChat does (its SDK's channel) and starts the activity the system resolves it to. */
    private fun reply(resp: BaseResp): Activity {
        val app = RuntimeEnvironment.getApplication()
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.content = "weixin://sendresp?appid=wx0000000000000000"
        // toBundle writes the response fields, and the token key is added next to them in the same
        // bundle.
        args.bundle = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        assertTrue(MMessageActV2.send(app, args))
        val intent = shadowOf(app).nextStartedActivity
        // The intent names an alias class, and resolveActivity shows that its target is
        // WXEntryActivity.
        assertEquals("com.solrivex.controller.wxapi.WXEntryActivity", intent.component!!.className)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.targetActivity
        assertEquals(WXEntryActivity::class.java.name, target)
        // Returned after setup has run, so isFinishing reflects what the activity did with the
        // reply.
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun loginAndShareRepliesReachTheJsSideAndTheActivityCloses() {
        emitListeners.add(js)
        val login = SendAuth.Resp().apply { code = "0a3XyZ"; state = "login-42" }
        assertTrue(reply(login).isFinishing)
        val share = SendMessageToWX.Resp().apply { transaction = "t1"; errCode = BaseResp.ErrCode.ERR_USER_CANCEL }
        assertTrue(reply(share).isFinishing)

        // Auth replies go out as uni-oauth-weixin and message replies as uni-share-weixin, in the
        // order they arrived.
        assertEquals(listOf("uni-oauth-weixin", "uni-share-weixin"), events.map { it.first })
        val (auth, shared) = events.map { it.second }
        // The SendAuth.Resp errCode was never set, so it arrives as 0 next to the code and state.
        assertEquals(listOf<Any?>(0, "0a3XyZ", "login-42"), listOf(auth["errCode"], auth["code"], auth["state"]))
        // The cancel code on the share reply passes through unchanged, together with its
        // transaction.
        assertEquals(listOf<Any?>("t1", BaseResp.ErrCode.ERR_USER_CANCEL), listOf(shared["transaction"], shared["errCode"]))
    }
}
