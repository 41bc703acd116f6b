/*
 * Stateless singleton ConsentState subtype, distinct from Granted, carrying no data.
 */
package analytics.backend

internal object Unspecified : ConsentState()
