/*
 * Contract for deciding whether an ExperimentMarker state is allowed, with a reset.
 */
package abtest

import app.dalromex.ExperimentMarker

interface ExperimentGate {
    fun isAllowed(state: ExperimentMarker): Boolean
    fun reset()
}
