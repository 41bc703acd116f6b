/*
 * Pairs an id key with a group name; equality compares both.
 */
package app.dalromex

data class ExperimentMarker(val idKey: Long, val group: String)
