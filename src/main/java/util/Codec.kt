package util

/**
 * Prepares text for the log: characters outside printable ASCII (except line breaks and tabs)
 * become \uXXXX escapes, so every log line stays plain ASCII.
 */
object Codec {
    fun encode(text: String): String {
        val result = StringBuilder(text.length)
        for (c in text) {
            if (c in ' '..'~' || c == '\n' || c == '\t') result.append(c) else result.append("\\u%04x".format(c.code))
        }
        return result.toString()
    }
}
