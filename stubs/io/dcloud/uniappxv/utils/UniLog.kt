// Stand-in for the uni-app x runtime's logger.
package io.dcloud.uniappxv.utils

import android.util.Log

object UniLog {
    fun e(tag: String, message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}
