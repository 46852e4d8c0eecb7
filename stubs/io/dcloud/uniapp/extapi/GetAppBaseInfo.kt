// Stand-in for the uni-app x runtime: its getAppBaseInfo API. appLanguage is the system locale's
// language tag.
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniGetAppBaseInfo.GetAppBaseInfoOptions
import uts.sdk.modules.DCloudUniGetAppBaseInfo.GetAppBaseInfoResult
import java.util.Locale

fun getAppBaseInfo(options: GetAppBaseInfoOptions?): GetAppBaseInfoResult =
    GetAppBaseInfoResult(Locale.getDefault().toLanguageTag())
