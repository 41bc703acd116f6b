/*
 * Contract for experiment ids: saving audience state, querying by user event, and setting,
 * removing or clearing suitable ids.
 */
package abtest

import app.dalromex.AudienceState
import app.model.UserEvent

interface ExperimentRepository {
    fun getSuitableExperimentIds(): List<Long>
    fun saveExperiments(audienceState: AudienceState)
    fun clearCache()
    fun setSuitableExperimentIds(ids: List<Long>)
    fun queryExperiments(userEvent: UserEvent?): List<Long>
    fun removeSuitableExperimentIds(experimentIds: List<Long>)
    fun clearAll()
}
