/*
 * Carries the HTTP status code and possibly null message of an identify error response.
 */
package analytics.backend

data class BackendUserDataErrorWithResponse(
    val code: Int,
    val message: String?
): BackendUserData()
