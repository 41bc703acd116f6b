/*
 * Same shape as AdvertisingResult: a nullable token with tracking flag, or an error message.
 */
package attribution.data

sealed class IdentifierResult {
    data class AdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean) :
        IdentifierResult()

    data class ExceptionData(val message: String) : IdentifierResult()
}
