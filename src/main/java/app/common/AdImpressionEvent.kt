/*
 * Builds the JSON text of one ad revenue event. All fields are fixed at construction, and toJson
 * writes them in a set order into a fresh JSONObject, so each key appears once and accumulate acts
 * as a plain put.
 */
package app.common

import events.Event
import org.json.JSONArray
import org.json.JSONObject

/**
 * Revenue from one ad impression ("adrv"); a null ad unit or placement is left out.
 */
internal class AdImpressionEvent(
    private val sessionId: Long,
    private val network: String,
    private val revenue: Double,
    private val adUnitId: String?,
    private val adPlacement: String?,
    private val inProgress: List<String>?
) : Event {
    override val code = "adrv"
    /**
     * Taken when the event is built, not when it is serialized, so a later toJson still reports
     * the creation time.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("ad_network", network)
        json.accumulate("revenue", revenue)
        adUnitId?.let { json.accumulate("ad_unit", it) }
        adPlacement?.let { json.accumulate("placement", it) }
        // A null list and an empty list both leave the key out; toString never prints this list.
        if (!inProgress.isNullOrEmpty()) {
            json.accumulate("inProgress", JSONArray(inProgress))
        }
        return json.toString()
    }

    override fun toString() =
        "\n\t code: $code\n\t timestamp: $timestamp\n\t sessionId: $sessionId\n\t network: $network\n\t revenue: $revenue\n\t adUnitId: $adUnitId\n\t adPlacement: $adPlacement\n"
}
