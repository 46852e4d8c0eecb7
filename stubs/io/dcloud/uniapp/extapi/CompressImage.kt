// Stand-in for the uni-app x runtime: its compressImage API. Decodes the image at src, scales it
// to the size asked (each side defaults to the image's own), and writes it as a JPEG at the
// quality asked (default 80) into the app's cache; success gives that file's path. With no readable
// file at src it fails, as on a phone (Robolectric's decodeFile gives a blank bitmap for any path).
package io.dcloud.uniapp.extapi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniMedia.CompressImageOptions
import uts.sdk.modules.DCloudUniMedia.CompressImageSuccess
import java.io.File

fun compressImage(options: CompressImageOptions) {
    val bitmap = if (File(options.src).canRead()) BitmapFactory.decodeFile(options.src) else null
    if (bitmap == null) {
        options.fail?.invoke(UniError().apply { errMsg = "compressImage:fail cannot decode ${options.src}" })
        return
    }
    val width = options.compressedWidth?.toInt() ?: bitmap.width
    val height = options.compressedHeight?.toInt() ?: bitmap.height
    val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
    val file = File.createTempFile("compress_", ".jpg", File(UTSAndroid.getAppCachePath()))
    file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, options.quality?.toInt() ?: 80, it) }
    options.success?.invoke(CompressImageSuccess(file.absolutePath))
}
