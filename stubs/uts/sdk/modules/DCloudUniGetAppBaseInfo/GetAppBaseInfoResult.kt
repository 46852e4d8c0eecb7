// Stand-in for the uni-app x runtime: the options and result of its getAppBaseInfo API.
package uts.sdk.modules.DCloudUniGetAppBaseInfo

import io.dcloud.uts.UTSObject

/** Which fields to fill; the stand-in always fills all it has. */
open class GetAppBaseInfoOptions : UTSObject()

/** appLanguage is a BCP 47 tag such as "zh-CN" or "en-US". */
open class GetAppBaseInfoResult(open var appLanguage: String?) : UTSObject()
