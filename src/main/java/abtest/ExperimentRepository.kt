package abtest

import app.dalromex.AudienceState
import app.model.UserEvent

interface ExperimentRepository {
    fun getUserIds(): List<Long>
    fun saveExperiments(experimentTracker: AudienceState)
    fun clearCache()
    fun setUserIds(ids: List<Long>)
    /**
     * Accepts a null event and returns a list of Long ids.
     */
    fun queryExperiments(userEvent: UserEvent?): List<Long>
    fun removeUserIds(userIds: List<Long>)
    fun clearAll()
}
