/*
 * Lazily builds one shared ExoPlayer disk cache under the app cache path and returns that same
 * instance on every call until releaseCache releases it and clears the field, after which the next
 * call builds a fresh one.
 */
package uts.sdk.modules.DCloudUniCreateInnerAudioContext

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

import io.dcloud.uts.UTSAndroid

import java.io.File

object CacheManager {
    private var simpleCache: SimpleCache? = null

    fun getSimpleCache(): SimpleCache {
        if (simpleCache == null) {
            val cacheDir = File(UTSAndroid.getAppCachePath(), "uni-audio/inner")
            if (!cacheDir.exists()) {
                // The result of mkdirs is not checked, so SimpleCache is built on this directory
                // either way.
                cacheDir.mkdirs()
            }
            println("cacheDir=>" + cacheDir.path)
            // 100 MB, least recently used entries are evicted first
            simpleCache = SimpleCache(cacheDir, LeastRecentlyUsedCacheEvictor(100L * 1024 * 1024))
        }
        return simpleCache!!
    }

    fun releaseCache() {
        simpleCache?.release()
        simpleCache = null
    }
}
