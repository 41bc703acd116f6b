/*
 * Mutable holder for an optional country string, null when unset.
 */
package analytics.backend

data class UserProperties(
    var country: String? = null
)
