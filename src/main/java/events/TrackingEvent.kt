/*
 * Builds the JSON that reports whether tracking is allowed.
 */
package events

import org.json.JSONObject

/**
 * Reports that tracking was enabled or disabled ("ts").
 */
class TrackingEvent(private val trackingAllowed: Boolean) : Event {
    override val code = "ts"
    /**
     * Set at construction, so the mark carries the time of the change.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override fun toJson(): String = JSONObject()
        .accumulate("code", code)
        .accumulate("timestamp", timestamp)
        .accumulate("trackingAllowed", trackingAllowed)
        .toString()

    override fun toString() = "\n\t code: $code\n\t timestamp: $timestamp\n\t trackingAllowed: $trackingAllowed\n"
}
