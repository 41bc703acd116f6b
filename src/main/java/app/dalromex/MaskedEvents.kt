/*
 * Links an experiment id to a mutable list of event keys.
 */
package app.dalromex

internal class MaskedEvents(val experimentId: Long, val maskEventKeys: MutableList<String>)
