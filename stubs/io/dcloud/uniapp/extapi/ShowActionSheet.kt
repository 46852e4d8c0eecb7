// Stand-in for the uni-app x runtime: its showActionSheet API, a list dialog on the host activity.
// A tap gives success with the item's tapIndex; a cancel (back, outside touch) gives fail.
package io.dcloud.uniapp.extapi

import android.app.AlertDialog
import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptions
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetSuccess

fun showActionSheet(options: ShowActionSheetOptions) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        options.fail?.invoke(UniError().apply { errMsg = "showActionSheet:fail activity is null" })
        return
    }
    AlertDialog.Builder(activity)
        .setItems(options.itemList.toTypedArray<CharSequence>()) { _, which ->
            options.success?.invoke(ShowActionSheetSuccess(which))
        }
        .setOnCancelListener {
            options.fail?.invoke(UniError().apply { errMsg = "showActionSheet:fail cancel" })
        }
        .show()
}
