/*
 * Mutable experiments result whose defaults are a zero timestamp, a null source and an empty list.
 */
package analytics.backend

import app.dalromex.Experiment

class ExperimentsData: BaseAction() {
    var timestamp: Long = 0
    var source: UserProperties? = null
    var items: List<Experiment> = listOf()
}
