/*
 * Takes results that WeChat returns through its OpenSDK, re-sends them as app events, and then
 * closes itself with no animation. onCreate builds an IWXAPI with the app id read from manifest
 * meta-data and hands it the launching intent. onNewIntent does the same for later intents. The
 * SDK then calls onReq or onResp on this activity, which is its handler. Auth results are emitted
 * as "uni-oauth-weixin" and share results as "uni-share-weixin". Any other response only closes
 * the activity.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uts._uO

class WXEntryActivity : Activity(), IWXAPIEventHandler {

	/**
	 * Set in onCreate. The safe calls below skip intent handling while it is null.
	 */
	private var api: IWXAPI? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		api = WXAPIFactory.createWXAPI(this, getWXAppId())
		api?.handleIntent(intent, this)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// setIntent replaces the stored intent, so later reads of intent see this one instead of
		// the launching one.
		setIntent(intent)
		api?.handleIntent(intent, this)
	}

	override fun onReq(req: BaseReq) {
		// Incoming requests are not processed; the activity just closes.
		finish()
		overridePendingTransition(0, 0)
	}

	override fun onResp(resp: BaseResp) {
		if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
			// The type constant picks the event, and the is-check guards the cast before auth-only
			// fields such as code and state are read.
			if (resp is SendAuth.Resp) {
				`$emit`("uni-oauth-weixin", _uO(
					"errCode" to resp.errCode,
					"authResult" to resp.authResult,
					"code" to resp.code,
					"country" to resp.country,
					"lang" to resp.lang,
					"state" to resp.state,
					"url" to resp.url,
				))
			}
		} else if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			// Share results carry only the generic BaseResp fields.
			`$emit`("uni-share-weixin", _uO(
				"transaction" to resp.transaction,
				"errCode" to resp.errCode,
				"errStr" to resp.errStr,
			))
		}
		// Reached for every response type, including ones that match no branch. The zero
		// transitions hide the close animation.
		finish()
		overridePendingTransition(0, 0)
	}

	private fun getWXAppId(): String {
		val info: ApplicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
		// metaData is null when the manifest declares no meta-data, so an empty Bundle stands in
		// and the lookup falls to the default.
		val bundle: Bundle = info.metaData ?: Bundle()
		// Without manifest meta-data or its WX_APPID key, the empty default is returned.
		return bundle.getString("WX_APPID", "")
	}
}
