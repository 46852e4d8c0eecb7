package uts.sdk.modules.DCloudUniRequestMerchantTransfer

import io.dcloud.uts.UTSObject

/**
 * "ok" after WeChat took the request, otherwise the reason it failed.
 */
open class RequestMerchantTransferGeneralCallbackResult(
	var errMsg: String
) : UTSObject()
