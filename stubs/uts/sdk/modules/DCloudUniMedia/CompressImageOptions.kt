// Stand-in for the uni-app x runtime: the options and result of its compressImage API.
package uts.sdk.modules.DCloudUniMedia

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSObject

open class CompressImageOptions(
    open var src: String,
    open var quality: Number? = null,
    open var compressedWidth: Number? = null,
    open var compressedHeight: Number? = null,
    open var success: ((res: CompressImageSuccess) -> Unit)? = null,
    open var fail: ((err: UniError) -> Unit)? = null
) : UTSObject()

open class CompressImageSuccess(open var tempFilePath: String) : UTSObject()
