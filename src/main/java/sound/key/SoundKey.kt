package sound.key

/** The source of a sound: a url, or a path when [isLocal]. */
data class SoundKey(val url: String, val isLocal: Boolean)
