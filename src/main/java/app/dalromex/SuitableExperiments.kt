package app.dalromex

/**
 * Wrapper for suitable experiment ids.
 */
internal data class SuitableExperiments(var suitableExperiments: List<Long>)
