package sink

import java.io.Closeable
import java.io.Flushable
import java.io.IOException

/**
 * Receives a stream of bytes.
 */
interface Sink : Closeable, Flushable {
    /** Writes `byteCount` bytes from `source` to this sink. */
    @Throws(IOException::class)
    fun write(source: Buffer, byteCount: Long)

    /** Pushes all buffered bytes to their final destination. */
    @Throws(IOException::class)
    override fun flush()

    /** Returns the timeout for this sink.  */
    fun timeout(): Timeout

    /**
     * Pushes all buffered bytes to their final destination and releases the
     * resources held by this sink.
     */
    @Throws(IOException::class)
    override fun close()
}
