/*
 * Turns a fixed device description into JSON text. The constructor values are required except the
 * two advertising ids and the installation id. androidId and odin are mutable fields set after
 * construction, and each of these five is written only when it is non-null. Each toJson call
 * builds a new object, while the timestamp stays the one taken at construction.
 */
package app.common

import events.Event
import org.json.JSONObject

/**
 * The device description ("di"), sent at start and after a user change. Null values are left out.
 */
internal class InitEvent(
    private val deviceVersion: String,
    private val os: String,
    private val screenDpi: Int,
    private val screenResolution: String,
    private val screenInches: Double,
    private val manufacturer: String,
    private val model: String,
    private val timeZoneOffset: Int,
    private val isRooted: Int,
    private val limitAdTracking: Boolean,
    private val userAgent: String,
    private val otherAdvertisingId: String?,
    private val advertisingId: String?,
    private val uuid: String,
    private val installationId: String?
) : Event {
    override val code = "di"
    private val timestamp: Long = System.currentTimeMillis()
    /**
     * Set by the caller after construction; a change made before a later toJson or toString call
     * changes that output.
     */
    var androidId: String? = null
    var odin: String? = null

    override fun toJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("deviceVersion", deviceVersion)
        json.accumulate("os", os)
        json.accumulate("screenDpi", screenDpi)
        json.accumulate("screenResolution", screenResolution)
        json.accumulate("screenInches", screenInches)
        json.accumulate("manufacturer", manufacturer)
        json.accumulate("model", model)
        json.accumulate("timeZoneOffset", timeZoneOffset)
        json.accumulate("isRooted", isRooted)
        json.accumulate("limitAdTracking", limitAdTracking)
        json.accumulate("userAgent", userAgent)
        otherAdvertisingId?.let { json.accumulate("otherAdvertisingId", it) }
        advertisingId?.let { json.accumulate("advertisingId", it) }
        json.accumulate("uuid", uuid)
        installationId?.let { json.accumulate("installationId", it) }
        androidId?.let { json.accumulate("androidId", it) }
        odin?.let { json.accumulate("odin", it) }
        return json.toString()
    }

    /**
     * Prints the same JSON text that toJson builds, so a log line shows the payload, including
     * androidId and odin when they are set.
     */
    override fun toString() = "\n\t ${toJson()}\n"
}
