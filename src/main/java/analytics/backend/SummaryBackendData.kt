/*
 * Bundles user identifications and user data into one BackendUserData value.
 */
package analytics.backend

internal data class SummaryBackendData(
    val userIdentifications: UserIdentifications,
    val userData: UserData
) : BackendUserData()
