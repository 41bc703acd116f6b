/*
 * Pairs an experiment id with a group name; OfferWithExperiments holds a list of these.
 */
package analytics.backend

data class InvolvedExperiment(
    val id: Long,
    val group: String
)
