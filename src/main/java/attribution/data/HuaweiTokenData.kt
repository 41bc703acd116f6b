/*
 * Ad token with its tracking flag; token and exception are both nullable.
 */
package attribution.data

data class HuaweiTokenData(
    val token: String?,
    val isLimitAdTrackingEnabled: Boolean,
    val exception: String?
)
