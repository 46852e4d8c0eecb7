/*
 * Opens WeChat's merchant-transfer business view through the Open SDK and reports the outcome only
 * through the options' callbacks. It builds an IWXAPI for the appId, checks the installed WeChat's
 * API level, URL-encodes the options into a query and sends a WXOpenBusinessView request. On every
 * path either success or fail runs first, and complete runs after it.
 */
package uts.sdk.modules.DCloudUniRequestMerchantTransfer

import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.dcloud.uts.UTSAndroid

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * URLEncoder uses form-style UTF-8 encoding, so a space becomes '+' rather than '%20'.
 */
fun encodeParams(params: String): String {
	return URLEncoder.encode(params, StandardCharsets.UTF_8.toString())
}

val requestMerchantTransfer = fun (options: RequestMerchantTransferOptions) {
	val api: IWXAPI = WXAPIFactory.createWXAPI(UTSAndroid.getAppContext(), options.appId, false)
	
	// Lowest WeChat API level that supports the requestMerchantTransfer business view
	if (api.getWXAppSupportAPI() >= Build.OPEN_BUSINESS_VIEW_SDK_INT) {
		val req = WXOpenBusinessView.Req()
		req.businessType = "requestMerchantTransfer"
		// mchId and package always lead the query, and each pair ends with '&' so a single trim
		// removes the last one; with only the required fields the query is mchId=a&package=b.
		var params = "mchId=${encodeParams(options.mchId)}&"
		params += "package=${encodeParams(options.`package`)}&"
		if (options.appId != null) {
			params += "appId=${encodeParams(options.appId!!)}&"
		}

		if (options.openId != null) {
			params += "openId=${encodeParams(options.openId!!)}&"
		}
		if (options.subAppId != null) {
			params += "subAppId=${encodeParams(options.subAppId!!)}&"
		}
		if (options.subMchId != null) {
			params += "subMchId=${encodeParams(options.subMchId!!)}&"
		}
		// Drop the trailing '&'
		req.query = params.substring(0, params.length - 1)
		// A true result from sendReq is reported as "ok"; the transfer itself is not awaited here.
		if (api.sendReq(req)) {
			val result = RequestMerchantTransferGeneralCallbackResult(errMsg = "ok")
			options.success?.invoke(result)
			options.complete?.invoke(result)
		} else {
			val result = RequestMerchantTransferGeneralCallbackResult(errMsg = "fail")
			options.fail?.invoke(result)
			options.complete?.invoke(result)
		}
	} else {
		val result = RequestMerchantTransferGeneralCallbackResult(errMsg = "当前微信版本过低，请升级微信以使用该功能")
		options.fail?.invoke(result)
		options.complete?.invoke(result)
	}
}
