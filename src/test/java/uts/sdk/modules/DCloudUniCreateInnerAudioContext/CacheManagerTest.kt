package uts.sdk.modules.DCloudUniCreateInnerAudioContext

import io.dcloud.uniappxv.UniAppActivity
import java.io.File
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheManagerTest {
    @Test
    fun oneSharedCacheUnderTheAppCacheUntilReleased() {
        val activity = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        val cache = CacheManager.getSimpleCache()
        assertSame(cache, CacheManager.getSimpleCache())
        assertTrue(File(activity.cacheDir, "uni-audio/inner").isDirectory)

        // SimpleCache allows one live instance per folder: after release a new one can open it.
        CacheManager.releaseCache()
        val reopened = CacheManager.getSimpleCache()
        assertNotSame(cache, reopened)
        CacheManager.releaseCache()
    }
}
