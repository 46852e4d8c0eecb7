/*
 * Keeps at most one devtools server per app id, in a map guarded by a single lock, and starts each
 * one on the fixed default port. start registers the server before launching it, so a concurrent
 * start for the same id sees that entry and discards its own. stop and both failure paths remove
 * the entry and close the server.
 */
package io.dcloud.v8.inspector

import io.dcloud.uniappxv.utils.UniLog

object V8InspectorManager {
    private const val TAG = "V8Inspector"
    private const val DEFAULT_PORT = 9229
    private val serversLock = Any()
    private val servers = mutableMapOf<Int, V8DevtoolsServer>()

    @JvmStatic
    fun start(appId: Int,appName:String,appRootPath:String) {

        val server = V8DevtoolsServer(appId,appName,appRootPath) { failedServer, error ->
            removeServer(appId, failedServer)
            failedServer.close()
            UniLog.e(TAG, "Failed to start V8 inspector for appId=$appId", error)
        }

        if (putServerIfAbsent(appId, server) != null) {
            server.close()
            return
        }
        try {
            server.start(DEFAULT_PORT)
        } catch (e: Throwable) {
            removeServer(appId, server)
            server.close()
            UniLog.e(TAG, "Failed to start V8 inspector for appId=$appId", e)
        }
    }

    @JvmStatic
    fun stop(appId: Int) {
        val server = synchronized(serversLock) { servers.remove(appId) }
        server?.close()
    }

    private fun putServerIfAbsent(appId: Int, server: V8DevtoolsServer): V8DevtoolsServer? =
        synchronized(serversLock) {
            val current = servers[appId]
            if (current == null) {
                servers[appId] = server
            }
            current
        }

    private fun removeServer(appId: Int, server: V8DevtoolsServer) {
        synchronized(serversLock) {
            if (servers[appId] === server) {
                servers.remove(appId)
            }
        }
    }
}
