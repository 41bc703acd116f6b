/*
 * Stores the current user's experiment group (an ExperimentMarker) and answers status questions
 * about experiments in the current project. It reads from two EventRepository instances: one holds
 * experiments and the other holds per-user assignment rows. The group is cached in cachedGroup.
 * getDefaultState fills it lazily from the first assignment row of the current user that has a
 * non-null involvement, and reset clears both the cache and that stored involvement. isLoaded and
 * containsUser query the assignment rows on each call and do not use the cache.
 */
package abtest

import account.UserManager
import analytics.storage.ColumnValue
import analytics.storage.IntegerColumnType
import analytics.storage.NullColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.dalromex.Experiment
import app.dalromex.ExperimentAssignment
import app.dalromex.ExperimentMarker
import app.model.User
import app.storage.EventParam
import app.storage.EventRepository
import settings.InitialData

internal class AbTestRepository(
    private val stateManager: UserManager,
    private val abTestExperimentsStorage: EventRepository,
    private val abTestExperimentsStateStorage: EventRepository,
    private val abTestInitialData: InitialData,
) : ExperimentStateStore {

    /**
     * In-memory copy of the group. It stays null until setState or getDefaultState fills it, and
     * reset sets it back to null.
     */
    private var cachedGroup: ExperimentMarker? = null
    private var syncPending: Boolean = false
    override fun isLoaded(): Boolean = findActiveState() != null

    override fun setState(experimentMarker: ExperimentMarker?) {
        cachedGroup = experimentMarker
    }

    override fun isExperimentActive(experimentId: Long): Boolean {
        val project = stateManager.getCurrentProject()
        // Loads every experiment and filters in memory, first by the current project's rowId and
        // then by id. If no experiment matches, the method returns false.
        val experiment = (abTestExperimentsStorage.load(Experiment.getColumns()) as List<Experiment>)
            .filter { experiment -> experiment.projectId == project.rowId }
            .find { it.experimentId == experimentId }
        return experiment?.isTesting ?: false
    }

    override fun containsUser(user: User): Boolean = findUserStates(user).any {
        it.involvement != null
    }

    override fun reset() {
        cachedGroup = null
        // This is the same row that getDefaultState reads, so after the update a later
        // getDefaultState only finds a group if another row still has an involvement.
        val runningState = findActiveState()
        if (runningState != null) {
            runningState.involvement = null
            // The update is keyed by the row's _id, so only this one assignment row is rewritten.
            abTestExperimentsStateStorage.update(
                listOf(EventParam("_id", ColumnValue.LongValue(runningState.rowId))),
                runningState
            )
        }
    }

    override fun isEmpty(): Boolean = abTestInitialData.isEmpty

    override fun clear() {
        syncPending = false
    }

    override fun getState(): ExperimentMarker? = cachedGroup

    override fun getDefaultState(): ExperimentMarker? {
        if (cachedGroup == null) {
            cachedGroup = findActiveState()?.involvement
        }
        return cachedGroup
    }

    /**
     * Loads every assignment row and keeps only those whose userId equals the given user's rowId.
     * The result is empty when the user has none.
     */
    private fun findUserStates(user: User) = (abTestExperimentsStateStorage.load(
        listOf(
            SelectParameter("_id", RealColumnType.instance),
            SelectParameter("userId", RealColumnType.instance),
            SelectParameter("experimentId", RealColumnType.instance),
            SelectParameter("runAbility", IntegerColumnType.instance),
            SelectParameter("involvement", NullColumnType.instance)
        )
    ) as List<ExperimentAssignment>).filter {
        it.userId == user.rowId
    }

    /**
     * Returns the first row with an involvement, or null. isLoaded, reset and getDefaultState all
     * depend on this null.
     */
    private fun findActiveState() = findUserStates(stateManager.getCurrentUser()).find { it.involvement != null }
}
