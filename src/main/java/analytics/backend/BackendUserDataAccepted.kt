/*
 * Singleton that identify returns when the request comes back cancelled.
 */
package analytics.backend

object BackendUserDataAccepted: BackendUserData()
