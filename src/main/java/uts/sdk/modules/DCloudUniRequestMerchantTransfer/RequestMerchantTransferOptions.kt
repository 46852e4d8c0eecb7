/*
 * Holds the options for a merchant transfer request: merchant id and package are required, app,
 * open and sub ids are optional, and three optional callbacks each receive a result carrying
 * errMsg.
 */
package uts.sdk.modules.DCloudUniRequestMerchantTransfer

import io.dcloud.uts.UTSObject

open class RequestMerchantTransferOptions(
	var mchId: String,
	var `package`: String,
	var appId: String? = null,
	var openId: String? = null,
	var subAppId: String? = null,
	var subMchId: String? = null,
	var success: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null,
	var fail: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null,
	var complete: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null
) : UTSObject()
