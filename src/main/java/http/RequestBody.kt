package http

/**
 * A request body with its headers, plain and as sent.
 */
interface RequestBody {
    val isEmpty: Boolean
    fun getBody(): ByteArray
    fun getHeaders(): Map<String, String>
    fun getEncodedHeaders(): Map<String, String>
}
