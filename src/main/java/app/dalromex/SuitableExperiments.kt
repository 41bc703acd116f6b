package app.dalromex

/**
 * Wrapper for suitable experiment ids.
 */
data class SuitableExperiments(var suitableExperiments: List<Long>)
