/*
 * Contract holding a current and default ExperimentMarker, answering loaded, empty,
 * active-experiment and user-membership queries, with reset and clear.
 */
package abtest

import app.dalromex.ExperimentMarker
import app.model.User

interface ExperimentStateStore {
    fun isLoaded(): Boolean
    fun setState(state: ExperimentMarker?)
    fun isExperimentActive(experimentId: Long): Boolean
    fun containsUser(user: User): Boolean
    fun reset()
    fun isEmpty(): Boolean
    fun clear()
    fun getState(): ExperimentMarker?
    fun getDefaultState(): ExperimentMarker?
}
