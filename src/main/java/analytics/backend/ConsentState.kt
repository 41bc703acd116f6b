/*
 * Sealed base for consent states, extended by Granted and Unspecified.
 */
package analytics.backend

sealed class ConsentState
