/*
 * Holds the configuration values in a mutable data class that is one variant of ConfigResult, and
 * converts it to and from JSON. toJson writes each scalar field under its own property name, and
 * adds exclude and userProperties only when they are non-null. fromJson hands the string to
 * ConfigParser. createDefault builds a fallback from fixed millisecond intervals and the current
 * clock as serverTime.
 */
package config

import app.identity.ConfigParser
import org.json.JSONObject

data class ConfigEntry(
    var timeForRequest: Long,
    var countForRequest: Int,
    var eventParamsCount: Int,
    var sessionTimeout: Long,
    var serverTime: Long,
    var aliveTimeout: Long,
    var userCounting: Boolean,
    var currencyAggregationTimeout: Long,
    var numberOfCurrencies: Long,
    var userCardKeysCount: Long,
    var exclude: ExcludeEvents? = null,
    var userProperties: UserProperties?,
    @get:JvmName("sbsConfigVersion")
    val sbsConfigVersion: Long,
) : ConfigResult() {

    fun toJson(): String {

        // Each key is accumulated once into a new object, so accumulate acts like put here; a
        // repeated key would turn its value into an array.
        return JSONObject().apply {
            accumulate("timeForRequest", timeForRequest)
            accumulate("countForRequest", countForRequest)
            accumulate("eventParamsCount", eventParamsCount)
            accumulate("sessionTimeout", sessionTimeout)
            accumulate("serverTime", serverTime)
            accumulate("aliveTimeout", aliveTimeout)
            accumulate("userCounting", userCounting)
            accumulate("currencyAggregationTimeout", currencyAggregationTimeout)
            accumulate("numberOfCurrencies", numberOfCurrencies)
            accumulate("userCardKeysCount", userCardKeysCount)
            exclude?.let {
                accumulate("exclude", it.toJson())
            }
            userProperties?.let {
                // Only the country value is written, nested as userProperties: {country: ...}.
                accumulate(
                    "userProperties", JSONObject().accumulate(
                        "country", it.country
                    )
                )
            }
            accumulate("sbsConfigVersion", sbsConfigVersion)
        }.toString()
    }

    companion object {
        fun fromJson(json: String): ConfigEntry {
            return ConfigParser().parse(json)
        }

        fun createDefault(): ConfigEntry {
            // Worked values: timeForRequest 600000/5 = 120000 ms, sessionTimeout 600000 ms,
            // aliveTimeout 300000 ms, currencyAggregationTimeout 360000 ms; exclude keeps its null
            // default.
            return ConfigEntry(
                timeForRequest = (10 * 60 * 1000 / 5).toLong(),
                countForRequest = 10,
                eventParamsCount = 20,
                sessionTimeout = (5 * 60 * 1000 * 2).toLong(),
                serverTime = System.currentTimeMillis(),
                aliveTimeout = (5 * 60 * 1000).toLong(),
                userCounting = true,
                currencyAggregationTimeout = (6 * 60 * 1000).toLong(),
                numberOfCurrencies = 1000,
                userCardKeysCount = 60,
                userProperties = null,
                sbsConfigVersion = 0
            )
        }
    }
}
