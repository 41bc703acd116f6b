/*
 * Stateless experiments outcome singleton, a BaseAction matched by identity.
 */
package analytics.backend

object ExperimentsIgnored : BaseAction()
