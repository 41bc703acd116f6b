/*
 * Singleton that identify returns when the request ends in an HttpException.
 */
package analytics.backend

object BackendUserDataFailed: BackendUserData()
