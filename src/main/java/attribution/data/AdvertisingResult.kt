/*
 * Holds the outcome of an advertising-ID lookup: either a nullable token with its limit-tracking
 * flag, or an error message.
 */
package attribution.data

sealed class AdvertisingResult {
    data class AdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean) :
        AdvertisingResult()

    data class ExceptionData(val message: String) : AdvertisingResult()
}
