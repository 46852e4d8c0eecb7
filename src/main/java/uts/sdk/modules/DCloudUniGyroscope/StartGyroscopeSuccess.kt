/*
 * Result handed to startGyroscope's success callback, carrying only errMsg.
 */
package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartGyroscopeSuccess(
	@JsonNotNull
	open var errMsg: String
) : UTSObject()
