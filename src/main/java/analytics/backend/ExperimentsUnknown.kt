/*
 * fetchExperiments returns this for any HttpResult that its other branches don't match.
 */
package analytics.backend

object ExperimentsUnknown : BaseAction()
