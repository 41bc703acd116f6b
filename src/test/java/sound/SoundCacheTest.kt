/*
 * Checks under Robolectric that SoundCache.release clears both its streams map and its
 * streamsByKey map.
 */
package sound

import android.media.SoundPool
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sound.key.SoundKey

@RunWith(RobolectricTestRunner::class)
class SoundCacheTest {
    @Test
    fun releaseEmptiesBothIndexes() {
        val cache = SoundCache(SoundPool.Builder().build())
        val stream = SoundStream()
        // The same stream is put straight into both maps, so only release decides whether they end
        // up empty.
        cache.streams[1] = stream
        cache.streamsByKey[SoundKey("a.ogg", true)] = listOf(stream)
        cache.release()
        assertTrue(cache.streams.isEmpty() && cache.streamsByKey.isEmpty())
    }
}
