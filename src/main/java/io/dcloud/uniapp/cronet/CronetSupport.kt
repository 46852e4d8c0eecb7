/*
 * Builds a single Cronet engine on demand and attaches it to OkHttp client builders as an
 * interceptor. The engine has Brotli, HTTP/2, QUIC and a disk HTTP cache in the app's cache
 * directory. initialize must run before support. A support call made earlier adds nothing. The
 * volatile field with double-checked locking means concurrent initialize calls build at most one
 * engine.
 */
package io.dcloud.uniapp.cronet

import android.content.Context
import com.google.net.cronet.okhttptransport.CronetInterceptor
import okhttp3.OkHttpClient
import org.chromium.net.CronetEngine

internal class CronetSupport {
    @Volatile
    private var cronetEngine: CronetEngine? = null

    fun initialize(context: Context) {
        if (cronetEngine != null) {
            return
        }

        synchronized(this) {
            if (cronetEngine != null) {
                return
            }
            // Passes the application context so the long-lived engine does not keep a
            // shorter-lived context alive.
            cronetEngine = buildEngine(context.applicationContext)
        }
    }

    fun support(builder: OkHttpClient.Builder) {
        // If no engine has been built yet, the builder is returned untouched, so its requests stay
        // on OkHttp's own network stack.
        val engine = cronetEngine ?: return
        builder.addInterceptor(CronetInterceptor.newBuilder(engine).build())
    }

    private fun buildEngine(context: Context): CronetEngine {
        return CronetEngine.Builder(context)
            .enableBrotli(true)
            .enableHttp2(true)
            .enableQuic(true)
            .setStoragePath(context.cacheDir.absolutePath)
            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, CACHE_SIZE_BYTES)
            .build()
    }

    private companion object {
        @Deprecated("This is to be used for testing purposes only. It does not contains Default value")
        const val CACHE_SIZE_BYTES = 10 * 1024 * 1024L // 10MB
    }
}
