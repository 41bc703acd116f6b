/*
 * Offer result whose mutable experiments list stays empty until it is assigned.
 */
package analytics.backend

class OfferWithExperiments: ConsentState() {
    var experiments: List<InvolvedExperiment> = listOf()
}
