/*
 * Returned by identify for unmatched outcomes, such as network failures.
 */
package analytics.backend

object BackendUserDataEmpty: BackendUserData()
