/*
 * fetchOffer returns this for outcomes it doesn't match, such as cancellation.
 */
package analytics.backend

object OfferEmpty: ConsentState()
