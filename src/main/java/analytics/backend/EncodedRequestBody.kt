/*
 * Request body that holds a prepared string plus the caller's headers and offers those headers two
 * ways. getHeaders passes every value through unchanged, while getEncodedHeaders base64-encodes
 * the four identity keys. Both start from a JSON Content-type entry, which a caller header with
 * the same key overrides.
 */
package analytics.backend

import android.util.Base64
import app.logging.DevToDevLogger as Logger
import http.RequestBody
import java.io.UnsupportedEncodingException

internal class EncodedRequestBody(
    private val input: String,
    private val headers: Map<String, String>
) : RequestBody {

    /**
     * Matching is exact and case-sensitive, so a key such as "userId" is sent unencoded.
     */
    private val encodedKeys = listOf("DeviceId",
            "PreviousDeviceId",
            "UserId",
            "PreviousUserId")

    override val isEmpty: Boolean
        get() = input.isEmpty()

    override fun getBody() = input.toByteArray()

    override fun getHeaders(): Map<String, String> {
        val result = mutableMapOf(Pair("Content-type","application/json"))
        result.putAll(headers)
        return result
    }

    // Identity headers get base64-encoded values
    override fun getEncodedHeaders(): Map<String, String> {
        val result = mutableMapOf(Pair("Content-type","application/json"))
        for (header in headers) {
            val key = header.key
            val value = header.value
            if (encodedKeys.contains(key)) {
                val encodedValue = try {
                    val valueBytes = value.toByteArray()
                    // Base64.DEFAULT wraps its output with newlines, and stripping them keeps the
                    // header value on one line; for example, "abc" becomes "YWJj".
                    Base64.encodeToString(valueBytes, Base64.DEFAULT).replace("\n", "")
                } catch (e: UnsupportedEncodingException) {
                    Logger.error("", e)
                    null
                }
                if (encodedValue != null) {
                    result[key] = encodedValue
                } else {
                    Logger.log("Can't encode header to base64 string [$value]")
                    result[key] = value
                }
            } else {
                result[key] = value
            }
        }
        return result
    }
}
