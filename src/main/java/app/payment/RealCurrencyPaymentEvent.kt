/*
 * Captures one real-currency payment as an event with code "rp" and serializes it to a JSON
 * string. The timestamp is fixed when the object is built, so repeated toJson calls report the
 * same time. toString gives a tab-indented, readable dump of the same fields.
 */
package app.payment

import events.Event
import org.json.JSONArray
import org.json.JSONObject

internal class RealCurrencyPaymentEvent(
    private val sessionId: Long,
    private val level: Int,
    private val price: Double,
    private val orderId: String,
    private val productId: String,
    private val currencyCode: String,
    private val inProgress: List<String>?,
) : Event {
    override val code = "rp"
    private val timestamp: Long = System.currentTimeMillis()
    override fun toJson(): String {
        val jsonObject = JSONObject()
        // Each key is added only once, so accumulate stores a plain value rather than building an
        // array.
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("sessionId", sessionId)
        jsonObject.accumulate("level", level)
        jsonObject.accumulate("price", price)
        jsonObject.accumulate("orderId", orderId)
        jsonObject.accumulate("productId", productId)
        jsonObject.accumulate("currencyCode", currencyCode)
        // A null or empty inProgress list leaves the key out of the JSON entirely instead of
        // writing an empty array.
        if (!inProgress.isNullOrEmpty()) {
            val inProgressArray = JSONArray()
            inProgress.forEach { inProgressArray.put(it) }
            jsonObject.accumulate("inProgress", inProgressArray)
        }
        return jsonObject.toString()
    }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t level: $level\n")
        result.append("\t sessionId: $sessionId\n")
        result.append("\t price: $price\n")
        result.append("\t orderId: $orderId\n")
        result.append("\t productId: $productId\n")
        result.append("\t currencyCode: $currencyCode\n")
        if (!inProgress.isNullOrEmpty()) {
            result.append("\t inProgress: $inProgress\n")
        }
        return result.toString()
    }
}
