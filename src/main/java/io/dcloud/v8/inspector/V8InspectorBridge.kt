/*
 * Declares native entry points, each keyed by an app id, for passing inspector message strings and
 * listeners to the native side.
 */
package io.dcloud.v8.inspector

object V8InspectorBridge {
    external fun nativeSetInspectorMessageListener(
        appId: Int,
        listener: InspectorMessageListener
    )

    external fun nativePostInspectorMessageListener(
        appId: Int,
        listener: InspectorMessageListener
    )

    external fun nativeDispatchInspectorMessage(
        appId: Int,
        message: String
    )

    external fun nativePostInspectorMessage(
        appId: Int,
        message: String
    )

    /**
     * Callback type handed to the native listener-registration functions.
     */
    interface InspectorMessageListener {
        fun onInspectorMessage(message: String)
    }
}
