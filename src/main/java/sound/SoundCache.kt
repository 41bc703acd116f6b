package sound

import android.media.SoundPool
import java.util.Collections
import sound.key.SoundKey

/**
 * Holds a SoundPool with synchronized maps of streams by integer id and by SoundKey; release frees
 * the pool, then empties both maps.
 */
class SoundCache(val soundPool: SoundPool) {
        val streams: MutableMap<Int, SoundStream> = Collections.synchronizedMap(mutableMapOf())
        val streamsByKey: MutableMap<SoundKey, List<SoundStream>> = Collections.synchronizedMap(LinkedHashMap())

        fun release() {
            soundPool.release()
            streams.clear()
            streamsByKey.clear()
        }
    }
