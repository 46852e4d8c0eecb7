/*
 * Options for startGyroscope: optional interval name plus success, fail and complete callbacks,
 * all nullable.
 */
package uts.sdk.modules.DCloudUniGyroscope

import io.dcloud.uts.UTSObject

open class StartGyroscopeOptions(
	var interval: String? = null,
	var success: ((StartGyroscopeSuccess) -> Unit)? = null,
	var fail: ((IStartGyroscopeFail) -> Unit)? = null,
	var complete: ((Any) -> Unit)? = null
) : UTSObject()
