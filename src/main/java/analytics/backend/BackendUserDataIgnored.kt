/*
 * Stateless identification outcome; as an object, it is matched by identity.
 */
package analytics.backend

object BackendUserDataIgnored: BackendUserData()
