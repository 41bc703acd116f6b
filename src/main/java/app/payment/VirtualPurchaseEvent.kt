/*
 * Represents one virtual purchase as an event with code "vp". The price is a ParamMap, which
 * toJson writes through accumulateParamMap alongside the scalar fields. Unlike the other events in
 * this package, it defines value equality over every constructor argument but not over code or
 * timestamp. As a result, two events built at different moments from the same data compare equal.
 * toString lists each price entry on its own line.
 */
package app.payment

import events.Event
import events.ParamMap
import events.accumulateParamMap
import org.json.JSONArray
import org.json.JSONObject

internal class VirtualPurchaseEvent(
    private val level: Int,
    private val sessionId: Long,
    private val purchaseAmount: Long,
    private val purchasePrice: ParamMap,
    private val purchaseType: String,
    private val purchaseId: String,
    private val inProgress: List<String>?,
) : Event {
    override val code = "vp"
    private val timestamp: Long = System.currentTimeMillis()
    override fun toJson(): String {
        val jsonObject = JSONObject()
        jsonObject.accumulate("code", code)
        jsonObject.accumulate("timestamp", timestamp)
        jsonObject.accumulate("level", level)
        jsonObject.accumulate("sessionId", sessionId)
        jsonObject.accumulate("purchaseAmount", purchaseAmount)
        // The price map is written by the shared helper, which receives the key, the map and the
        // target object, rather than by a single accumulate call.
        accumulateParamMap("purchasePrice", purchasePrice, jsonObject)
        jsonObject.accumulate("purchaseType", purchaseType)
        jsonObject.accumulate("purchaseId", purchaseId)
        if (!inProgress.isNullOrEmpty()) {
            val inProgressArray = JSONArray()
            inProgress.forEach { inProgressArray.put(it) }
            jsonObject.accumulate("inProgress", inProgressArray)
        }
        return jsonObject.toString()
    }

    /**
     * inProgress is compared as a nullable list, so null and an empty list count as different here
     * even though toJson omits both alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VirtualPurchaseEvent) return false

        if (level != other.level) return false
        if (sessionId != other.sessionId) return false
        if (purchaseAmount != other.purchaseAmount) return false
        if (purchasePrice != other.purchasePrice) return false
        if (purchaseType != other.purchaseType) return false
        if (purchaseId != other.purchaseId) return false
        if (inProgress != other.inProgress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + purchaseAmount.hashCode()
        // The price contributes through purchasePrice.values, and a null inProgress contributes 0.
        result = 31 * result + purchasePrice.values.hashCode()
        result = 31 * result + purchaseType.hashCode()
        result = 31 * result + purchaseId.hashCode()
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val result = StringBuffer()
        result.append("\n\t code: $code\n")
        result.append("\t timestamp: $timestamp\n")
        result.append("\t level: $level\n")
        result.append("\t sessionId: $sessionId\n")
        result.append("\t purchaseAmount: $purchaseAmount\n")
        // The price header and its entries appear only when the map has at least one entry. The
        // map call here is used only for its side effect of appending.
        if (purchasePrice.values.isNotEmpty()) {
            result.append("\t purchasePrice: \n")
            purchasePrice.values.map { (key, value) ->
                result.append("\t\t parameter key: $key value: $value\n")
            }
        }
        result.append("\t purchaseType: $purchaseType\n")
        result.append("\t purchaseId: $purchaseId\n")
        if (!inProgress.isNullOrEmpty()) {
            result.append("\t inProgress: $inProgress\n")
        }
        return result.toString()
    }
}
