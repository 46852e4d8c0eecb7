// Stand-in for the uni-app x runtime: `$emit` hands an app event from native code to the host's
// JavaScript side (uni.$on handlers there); here the JavaScript side is the list of listeners below.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** The host's JavaScript side: every listener gets each emitted event's name and data. */
val emitListeners = CopyOnWriteArrayList<(String, UTSJSONObject) -> Unit>()

fun `$emit`(eventName: String, data: UTSJSONObject) {
    emitListeners.forEach { it(eventName, data) }
}
