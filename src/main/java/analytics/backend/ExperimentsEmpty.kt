/*
 * fetchExperiments returns this for cancellation, exceptions, network failures and HTTP errors.
 */
package analytics.backend

object ExperimentsEmpty : BaseAction()
