/*
 * Contract for keeping local experiment data in line with remote data: per-user assignments, the
 * project config and version, expiry, deactivation and user removal.
 */
package abtest

import app.dalromex.Experiment
import analytics.backend.ExperimentsData
import analytics.backend.UserProperties

interface ExperimentSyncService {
    fun syncUserExperiments()
    fun removeUsers(userIds: List<Long>)
    fun getUserProperties(): UserProperties?
    fun updateConfig(remoteConfig: ExperimentsData)
    fun saveConfigVersion()
    fun removeExpiredExperiments()
    fun getConfigVersion(): Long?
    fun deactivateExperiments(experimentIds: List<Long>)
    fun syncExperiments(remoteExperiments: List<Experiment>)
}
