package abtest

import account.IdStorage
import account.UserManager
import analytics.backend.ExperimentsData
import analytics.backend.InvolvedExperiment
import analytics.backend.OfferWithExperiments
import analytics.backend.SummaryBackendData
import analytics.backend.UserData
import app.accrual.SyncListener
import app.dalromex.SuitableExperiments
import app.logging.DevToDevLogger
import config.RequestFactory
import dispatch.Dispatcher

/**
 * The A/B connection to the server. disconnect asks for the experiments and then for the user
 * data; connect asks for an offer for the suitable experiments kept in abTestManager. Requests run
 * as Dispatcher tasks, like the report requests.
 */
internal class SyncListenerImpl(
    private val stateManager: UserManager,
    private val abTestManager: IdStorage,
    private val backend: RequestFactory
) : SyncListener {

    private var onError: ((Exception) -> Unit)? = null
    private var onStatus: ((ExperimentsData) -> Unit)? = null
    private var onData: ((UserData) -> Unit)? = null
    private var onResult: ((List<InvolvedExperiment>, SuitableExperiments) -> Unit)? = null
    private var onClosed: (() -> Unit)? = null

    override fun setOnError(callback: ((Exception) -> Unit)?) { onError = callback }
    override fun setOnStatus(callback: ((ExperimentsData) -> Unit)?) { onStatus = callback }
    override fun setOnData(callback: ((UserData) -> Unit)?) { onData = callback }
    override fun setOnResult(callback: ((List<InvolvedExperiment>, SuitableExperiments) -> Unit)?) { onResult = callback }
    override fun setOnClosed(callback: (() -> Unit)?) { onClosed = callback }

    override fun disconnect() {
        val appKey = stateManager.getCurrentProject().applicationKey
        val identifiers = stateManager.buildSessionInfo(stateManager.getCurrentUser())
        val versions = stateManager.getVersion()
        Dispatcher.execute {
            try {
                when (val experiments = backend.createSdkVersionRequest(appKey, identifiers, versions)) {
                    is ExperimentsData -> onStatus?.invoke(experiments)
                    else -> onError?.invoke(Exception("[A/B-Test Module] The experiments were not received"))
                }
                // Posted, so the user data is handled after the config task that onStatus queues.
                val answer = backend.createAttemptRequest(appKey, 1, identifiers)
                if (answer is SummaryBackendData) Dispatcher.execute { onData?.invoke(answer.userData) }
                else DevToDevLogger.debug("[A/B-Test Module] The user data were not received")
            } catch (e: Exception) {
                onError?.invoke(e)
            }
        }
    }

    /**
     * An offer list, even an empty one, goes to onResult; no answer goes to onClosed, which tries
     * again while the offer timer runs.
     */
    override fun connect() {
        val appKey = stateManager.getCurrentProject().applicationKey
        val identifiers = stateManager.buildSessionInfo(stateManager.getCurrentUser())
        val suitable = SuitableExperiments(abTestManager.ids)
        Dispatcher.execute {
            try {
                when (val offer = backend.createExperimentsRequest(appKey, identifiers, suitable)) {
                    is OfferWithExperiments -> onResult?.invoke(offer.experiments, suitable)
                    else -> onClosed?.invoke()
                }
            } catch (e: Exception) {
                onError?.invoke(e)
            }
        }
    }
}
