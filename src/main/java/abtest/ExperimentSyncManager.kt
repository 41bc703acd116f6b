/*
 * Keeps three local tables in step with remote A/B-test data for the current project and user: the
 * DalroMexProject config row in abTestProjectStorage, experiment rows in abTestExperimentsStorage,
 * and ExperimentAssignment rows in abTestExperimentsStateStorage. Methods load a whole table with
 * a column list, filter in memory by the current project's or user's rowId from stateManager, then
 * save, update by "_id" or batch-delete. Assignment rows point at experiments only by
 * experimentId, so where experiment rows are deleted, assignment rows with those ids are deleted
 * right after. The config version is mirrored into abTestManager.id.
 */
package abtest

import account.IdStorage
import account.UserManager
import analytics.backend.ExperimentsData
import analytics.backend.UserProperties
import analytics.storage.ColumnValue.LongValue
import analytics.storage.ComparisonOperator
import analytics.storage.IntegerColumnType
import analytics.storage.NullColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.dalromex.DalroMexProject
import app.dalromex.Experiment
import app.dalromex.ExperimentAssignment
import app.logging.DevToDevLogger as Logger
import app.storage.EventParam
import app.storage.EventRepository

/**
 * stateManager supplies the current user and project; abTestManager holds the config version in id
 * and a list of experiment ids in ids.
 */
internal class ExperimentSyncManager(
    private val stateManager: UserManager,
    private val abTestManager: IdStorage,
    private val abTestProjectStorage: EventRepository,
    private val abTestExperimentsStorage: EventRepository,
    private val abTestExperimentsStateStorage: EventRepository,
) : ExperimentSyncService {
    /**
     * Adds a runnable assignment row, with null involvement, for each current-project experiment
     * the current user has no row for. Example: experiments 1, 2, 3 and a user row for 2 give new
     * rows for 1 and 3; a second call adds nothing.
     */
    override fun syncUserExperiments() {
        val user = stateManager.getCurrentUser()
        val experimentsInUse = getUserExperiments()
            .map { it.experimentId }
        val projectExperiments = getProjectExperiments()
            .map { it.experimentId }
        projectExperiments.forEach { experimentId ->
            if (!experimentsInUse.contains(experimentId)) {
                // Added new experiment to config
                val state = ExperimentAssignment(
                    rowId = -1,
                    userId = user.rowId,
                    experimentId = experimentId,
                    runAbility = true,
                    involvement = null
                )
                abTestExperimentsStateStorage.save(state)
            }
        }
    }

    /**
     * Deletes the listed users' assignment rows for all experiments; an empty list returns before
     * any storage read.
     */
    override fun removeUsers(userIds: List<Long>) {
        if (userIds.isEmpty()) {
            return
        }
        // Loads assignment rows of every user, not just the current one, then keeps those whose
        // userId is listed.
        val experimentStates = (abTestExperimentsStateStorage.load(
            listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("userId", RealColumnType),
                SelectParameter("experimentId", RealColumnType),
                SelectParameter("runAbility", IntegerColumnType),
                SelectParameter("involvement", NullColumnType)
            )
        ) as List<ExperimentAssignment>)
            .filter {
                userIds.contains(it.userId)
            }

        deleteUserExperiments(experimentStates)
    }

    /**
     * Null when the current project has no config row yet.
     */
    override fun getUserProperties(): UserProperties? {
        return findConfig()?.userProperties
    }

    /**
     * Upserts the current project's config row: source becomes userProperties and timestamp
     * becomes version, updating the existing row by its _id or saving a new one. The timestamp is
     * then mirrored into abTestManager.id and each item with its conditions goes to the debug log;
     * experiment rows are not changed here.
     */
    override fun updateConfig(remoteConfig: ExperimentsData) {
        val project = stateManager.getCurrentProject()
        val localConfig = findConfig()
        if (localConfig != null) {
            localConfig.userProperties = remoteConfig.source
            localConfig.version = remoteConfig.timestamp
            abTestProjectStorage.update(
                listOf(EventParam("_id", LongValue(localConfig.rowId))),
                localConfig
            )
        } else {
            val newConfig = DalroMexProject(
                projectId = project.rowId,
                version = remoteConfig.timestamp,
                userProperties = remoteConfig.source
            )
            abTestProjectStorage.save(newConfig)
        }

        // Set after either branch, so abTestManager.id matches the stored version once this call
        // returns.
        abTestManager.id = remoteConfig.timestamp

        // Each experiment adds one bracketed block with its dates, a nested bracket per condition,
        // and a closing bracket after the condition loop.
        val experimentsLog = StringBuffer()
        for (experiment in remoteConfig.items) {
            experimentsLog.append(
                "\t\t [experimentId: ${experiment.experimentId}\n\t\t updateDate: ${experiment.updateDate}" +
                    "\n\t\t creationDate: ${experiment.creationDate}\n\t\t completionDate: ${experiment.completionDate}" +
                    "\n\t\t conditions:"
            )
            for (condition in experiment.conditions) {
                // An empty search path prints an empty operand instead of throwing.
                experimentsLog.append(
                    "\n\t\t\t[eventCode: ${condition.eventCode}\n\t\t\tcondition: ${condition.searchPath.firstOrNull() ?: ""}" +
                        " ${condition.comparison.key} ${condition.comparison.value}]"
                )
            }
            experimentsLog.append("]\n")
        }
        Logger.debug(
            "[A/B-Test Module] For user [${stateManager.getCurrentUser().userId}]" +
                " the remote configuration has been received:\n\tcurrent config version: ${remoteConfig.timestamp}" +
                "\n\texpriments:\n$experimentsLog"
        )
    }

    /**
     * Copies the stored version back into abTestManager.id, setting null when the current project
     * has no config row.
     */
    override fun saveConfigVersion() {
        abTestManager.id = findConfig()?.version
    }

    /**
     * Deletes current-project experiments whose completionDate has passed, then every user's
     * assignment rows for them. A completionDate of 0 means no end: with now at 1000 ms, 1000 is
     * expired, 2000 is not, and 0 never is.
     */
    override fun removeExpiredExperiments() {
        val expiredExperiments = ArrayList<Experiment>()

        getProjectExperiments()
            .forEach { experiment ->
                val isExpired = System.currentTimeMillis() >= experiment.completionDate
                        && experiment.completionDate != 0L

                if (isExpired) {
                    expiredExperiments.add(experiment)
                }
            }

        val expiredExperimentIds = expiredExperiments
            .map { experiment ->
                experiment.experimentId
            }

        deleteExperiments(expiredExperiments)

        val experimentStates = (abTestExperimentsStateStorage.load(
            listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("userId", RealColumnType),
                SelectParameter("experimentId", RealColumnType),
                SelectParameter("runAbility", IntegerColumnType),
                SelectParameter("involvement", NullColumnType)
            )
        ) as List<ExperimentAssignment>)
            .filter { state ->
                expiredExperimentIds.contains(state.experimentId)
            }

        deleteUserExperiments(experimentStates)
    }

    /**
     * Null without a config row; unlike saveConfigVersion it leaves abTestManager alone.
     */
    override fun getConfigVersion(): Long? {
        return findConfig()?.version
    }

    /**
     * Marks the current user's assignment rows for the given experiments as not runnable, updating
     * each by _id, then drops the ids from abTestManager.ids. Ids with no row for this user are
     * still dropped from ids.
     */
    override fun deactivateExperiments(experimentIds: List<Long>) {
        val experiments =
            getUserExperiments().filter { experimentIds.contains(it.experimentId) }

        experiments.forEach { experiment ->
            experiment.runAbility = false
            abTestExperimentsStateStorage.update(
                listOf(EventParam("_id", LongValue(experiment.rowId))),
                experiment
            )
        }

        val savedIds = abTestManager.ids
            .toMutableList()
        // removeAll drops every occurrence of each listed id.
        savedIds.removeAll(experimentIds)

        abTestManager.ids = savedIds
    }

    /**
     * Merges the remote list into the current project's rows. localExpIds starts as all local ids
     * and loses each id seen remotely, so what remains are experiments gone remotely; those rows
     * and every user's assignment rows for them are deleted at the end. A remote experiment
     * unknown locally is saved with a runnable assignment row for the current user only.
     */
    override fun syncExperiments(remoteExperiments: List<Experiment>) {
        val project = stateManager.getCurrentProject()
        val user = stateManager.getCurrentUser()

        val local = getProjectExperiments()
        val localExpIds = local.map { it.experimentId }
            .toMutableList()

        remoteExperiments.forEach { remoteExp ->
            localExpIds.remove(remoteExp.experimentId)

            val localExp: Experiment? = local.find { localExp ->
                localExp.experimentId == remoteExp.experimentId
            }

            // Known experiment: nothing is written when both dates match and neither side is
            // testing; otherwise the row is updated, and the current user's assignment is
            // re-enabled unless only completionDate changed.
            if (localExp != null) {
                // Counts as unchanged only while the experiment is not in testing mode
                val isTestingUnchanged = localExp.isTesting == remoteExp.isTesting && !localExp.isTesting
                val reenableExpId: Long? = if (
                    localExp.completionDate == remoteExp.completionDate
                    && localExp.updateDate == remoteExp.updateDate
                    && isTestingUnchanged
                ) {
                    // Nothing changed
                    null
                } else {
                    // Example: same updateDate, neither testing, completionDate 5000 locally and
                    // 6000 remotely gives null, so the row gets the new date but runAbility stays
                    // as it was.
                    val changedExpId: Long? = if (
                        localExp.updateDate == remoteExp.updateDate
                        && isTestingUnchanged
                    ) {
                        // Only the completion date changed
                        null
                    } else {
                        // If updateDate is different, the configuration has changed. Re-enable this state
                        localExp.experimentId
                    }
                    // Remote fields are copied onto the local object so its rowId, the update key,
                    // is kept.
                    localExp.completionDate = remoteExp.completionDate
                    localExp.updateDate = remoteExp.updateDate
                    localExp.conditions = remoteExp.conditions
                    localExp.parameters = remoteExp.parameters
                    localExp.isTesting = remoteExp.isTesting
                    abTestExperimentsStorage.update(
                        listOf(EventParam("_id", LongValue(localExp.rowId))),
                        localExp
                    )
                    changedExpId
                }

                // With no assignment row for the current user nothing is written; other users'
                // rows are untouched.
                if (reenableExpId != null) {
                    val state = getUserExperiments().find { expState ->
                        expState.experimentId == reenableExpId
                    }
                    state?.runAbility = true
                    state?.let {
                        abTestExperimentsStateStorage.update(
                            listOf(EventParam("_id", LongValue(state.rowId))),
                            state
                        )
                    }
                }
            } else {
                // Added new experiment
                remoteExp.projectId = project.rowId
                // projectId is set first so getProjectExperiments finds this row on later calls.
                abTestExperimentsStorage.save(remoteExp)
                // Add experiment state
                val state = ExperimentAssignment(
                    rowId = -1,
                    userId = user.rowId,
                    experimentId = remoteExp.experimentId,
                    runAbility = true,
                    involvement = null
                )
                abTestExperimentsStateStorage.save(state)
            }
        }

        // Remove deleted experiments
        val experimentsToRemove = local.filter { localExp ->
            localExpIds.contains(localExp.experimentId)
        }
        deleteExperiments(experimentsToRemove)

        // Remove local states of removed experiments
        val experimentStates = (abTestExperimentsStateStorage.load(
            listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("userId", RealColumnType),
                SelectParameter("experimentId", RealColumnType),
                SelectParameter("runAbility", IntegerColumnType),
                SelectParameter("involvement", NullColumnType)
            )
        ) as List<ExperimentAssignment>)
            .filter { state ->
                localExpIds.contains(state.experimentId)
            }

        deleteUserExperiments(experimentStates)
    }

    /**
     * Loads every config row and returns the first whose projectId equals the current project's
     * rowId, or null.
     */
    private fun findConfig(): DalroMexProject? {
        val project = stateManager.getCurrentProject()
        val configs = abTestProjectStorage.load(
            listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("projectId", RealColumnType),
                SelectParameter("version", RealColumnType),
                SelectParameter("userProperties", NullColumnType)
            )
        )
        return configs.find { (it as DalroMexProject).projectId == project.rowId } as DalroMexProject?
    }

    /**
     * Batch-deletes with one _id parameter per row and ComparisonOperator.JEST_ONE; an empty list
     * skips storage.
     */
    private fun deleteExperiments(experiments: List<Experiment>) {
        if (experiments.isEmpty()) {
            return
        }
        val params = experiments.map { EventParam("_id", LongValue(it.rowId)) }

        abTestExperimentsStorage.deleteBatch(
            experiments,
            params,
            ComparisonOperator.JEST_ONE
        )
    }

    /**
     * Loads all experiment rows with Experiment.getColumns() and keeps the current project's.
     */
    private fun getProjectExperiments(): List<Experiment> {
        val project = stateManager.getCurrentProject()
        return (abTestExperimentsStorage.load(Experiment.getColumns()) as List<Experiment>).filter {
            it.projectId == project.rowId
        }
    }

    private fun deleteUserExperiments(experiments: List<ExperimentAssignment>) {
        if (experiments.isEmpty()) {
            return
        }
        val params = experiments.map { EventParam("_id", LongValue(it.rowId)) }

        abTestExperimentsStateStorage.deleteBatch(
            experiments,
            params,
            ComparisonOperator.JEST_ONE
        )
    }

    /**
     * Keeps the current user's rows only, so changes made through it touch no other user's rows.
     */
    private fun getUserExperiments(): List<ExperimentAssignment> {
        val user = stateManager.getCurrentUser()
        return (abTestExperimentsStateStorage.load(
            listOf(
                SelectParameter("_id", RealColumnType),
                SelectParameter("userId", RealColumnType),
                SelectParameter("experimentId", RealColumnType),
                SelectParameter("runAbility", IntegerColumnType),
                SelectParameter("involvement", NullColumnType)
            )
        ) as List<ExperimentAssignment>).filter {
            it.userId == user.rowId
        }
    }
}
