/*
 * Sealed root of the identification outcomes, which lets when expressions over them be exhaustive.
 */
package analytics.backend

sealed class BackendUserData
