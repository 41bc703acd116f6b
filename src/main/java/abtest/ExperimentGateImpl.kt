package abtest

import account.AbTestModule
import account.UserManager
import analytics.storage.ColumnValue
import app.dalromex.Experiment
import app.dalromex.ExperimentAssignment
import app.dalromex.ExperimentMarker
import app.storage.EventParam
import app.storage.EventRepository

/**
 * Accepts an offered group only where the current project's experiment has parameters for it. An
 * accepted marker is kept in the current user's assignment row, where AbTestRepository finds it
 * after a restart, and handed to the module that tags the reports; reset takes it off the reports.
 */
internal class ExperimentGateImpl(
    private val stateManager: UserManager,
    private val abTestExperimentsStorage: EventRepository,
    private val abTestExperimentsStateStorage: EventRepository,
    private val eventController: AbTestModule
) : ExperimentGate {

    override fun isAllowed(state: ExperimentMarker): Boolean {
        val project = stateManager.getCurrentProject()
        val experiment = (abTestExperimentsStorage.load(Experiment.getColumns()) as List<Experiment>)
            .find { it.projectId == project.rowId && it.experimentId == state.idKey }
        if (experiment == null || experiment.parameters.none { it.values.containsKey(state.group) }) return false

        val user = stateManager.getCurrentUser()
        (abTestExperimentsStateStorage.load(ExperimentAssignment.getColumns()) as List<ExperimentAssignment>)
            .find { it.userId == user.rowId && it.experimentId == state.idKey }
            ?.let {
                it.involvement = state
                abTestExperimentsStateStorage.update(listOf(EventParam("_id", ColumnValue.LongValue(it.rowId))), it)
            }
        eventController.setExperiments(state)
        return true
    }

    override fun reset() {
        eventController.setExperiments(null)
    }
}
