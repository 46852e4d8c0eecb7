// Stand-in for the uni-app x runtime: the options and result of its showActionSheet API.
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ShowActionSheetOptions(
    open var itemList: UTSArray<String>,
    open var success: ((res: ShowActionSheetSuccess) -> Unit)? = null,
    open var fail: ((err: UniError) -> Unit)? = null
) : UTSObject()

/** tapIndex is the position of the tapped item in itemList. */
open class ShowActionSheetSuccess(open var tapIndex: Number) : UTSObject()
