/*
 * Identification outcome holding a retryAfter Long; equal values compare equal.
 */
package analytics.backend

data class BackendUserDataRetry(
    val retryAfter: Long
): BackendUserData()
