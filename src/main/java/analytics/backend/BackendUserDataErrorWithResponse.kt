package analytics.backend

/**
 * Status code and message from a failed identify call; the message may be null.
 */
data class BackendUserDataErrorWithResponse(
    val response: Int,
    val message: String?
): BackendUserData()
