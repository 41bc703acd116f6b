/*
 * Drives the A/B-test offer flow: it builds the audience data used to pick suitable experiments,
 * watches reported events for a match, pauses normal reporting while an offer is pending, and
 * settles the offer by accepting or refusing it. Two timers frame the flow. The first bounds the
 * config wait and stops the logic when it fires; the second bounds a pending offer and ends it
 * through finish. The nested handler classes are callbacks: InvolvedExperimentsHandler and
 * RefreshHandler push OfferHandler or OfferTimeoutHandler onto Dispatcher, and these, like
 * ErrorHandler, act on the shared storages and end in finish or applyExperiment. Results reach the
 * outside only through listener.
 */
package abtest2

import abtest.ExperimentGate
import abtest.ExperimentRepository
import abtest.ExperimentStateStore
import abtest.ExperimentSyncService
import abtest.TimerProvider
import account.AbTestModule
import analytics.backend.InvolvedExperiment
import analytics.backend.UserData
import analytics2.PlayerCard
import app.dalromex.AudienceState
import app.dalromex.ExperimentMarker
import app.dalromex.SuitableExperiments
import app.accrual.AppContext
import app.accrual.EventDispatcher
import app.accrual.ProfileState
import app.accrual.SyncController
import app.accrual.SyncListener
import app.logging.DevToDevLogger as SdkLogger
import app.status.Callback
import app.status.ResultCode
import app.status.StatusCode
import analytics.ComponentProvider
import dispatch.Dispatcher
import app.model.UserEvent as EventObject
import kotlin.math.floor

/**
 * Implements AbTestListener so that onBackground and onForeground follow the app's lifecycle; each
 * service is read once from servicesFactory when the object is built.
 */
internal class ABTestLogic(
    servicesFactory: ComponentProvider,
    internal val eventController: AbTestModule
) : AbTestListener {

    internal val configService: SyncListener = servicesFactory.syncListener
    internal val experimentSyncService: ExperimentSyncService = servicesFactory.experimentSyncService
    internal val experimentStorage: ExperimentStateStore = servicesFactory.experimentStateStore
    internal val suitableStorage: ExperimentRepository = servicesFactory.experimentRepository
    internal val experimentGate: ExperimentGate = servicesFactory.experimentGate
    internal val timerService: TimerProvider = servicesFactory.timerProvider
    private val reportService: EventDispatcher = servicesFactory.eventDispatcher
    internal val profileService: ProfileState = servicesFactory.profileState
    internal val deviceService: AppContext = servicesFactory.appContext
    internal val remoteConfigService: SyncController = servicesFactory.syncController

    /**
     * Receives onStart, onComplete and onChanged at each stage; while it is null those results are
     * dropped, since every call goes through a safe call.
     */
    var listener: Callback? = null
    /**
     * Set only by the first timer's task; once true, sendReport and onEventReceived return at
     * once, and nothing here sets it back to false.
     */
    internal var stopped = false
    /**
     * False between onBackground and onForeground; the late-answer branches of OfferTimeoutHandler
     * and OfferHandler report a failure only while it is true.
     */
    private var active = true

    /**
     * Builds an AudienceState from the profile, device, remote config and the optional userData,
     * then replaces the cached suitable-experiment data with it; the cache is cleared first so
     * saveExperiments starts from this audience alone.
     */
    internal fun sendReport(userData: UserData?) {
        if (stopped) return

        val level = profileService.userCount.toLong()
        val parameters = remoteConfigService.getAllValues(true)
        val people = PlayerCard(level, 0L, parameters, null)
        val displayDiagonal = deviceService.preferences.screenInches
        val language = deviceService.settings.language
        val country = experimentSyncService.getUserProperties()?.country
        val userLevel = profileService.userCount

        val player = AudienceState(
            displayDiagonal,
            country,
            language,
            null,
            userLevel,
            people
        )
        // Each userData field is copied into a player field of a different name; with userData
        // null every one of these is set to null and hasAudienceFlag is left unset.
        player.maxSessionCount = userData?.created
        player.isOptedIn = userData?.isNewUser
        player.campaignId = userData?.firstVersion
        player.firstSeenTime = userData?.payingCapacity
        player.lastSeenTime = userData?.paymentsCount
        player.averageScore = userData?.paymentsSum
        player.eventCount = userData?.subscriptionPaymentsCount
        player.ratio = userData?.subscriptionPaymentsSum
        player.installTime = userData?.subscriptionStatus
        player.updateTime = userData?.channel
        player.sessionTime = userData?.campaign

        // A null paymentsCount counts as zero, so the flag is set only when at least one payment
        // is recorded.
        if ((userData?.paymentsCount ?: 0L) > 0L) {
            player.hasAudienceFlag = true
        }

        // Whole days since the value held in maxSessionCount, read as milliseconds: 86400000 ms is
        // one day, so an age of 3.5 days floors to 3, and a value in the future gives a negative
        // count.
        player.maxSessionCount?.let {
            val days =
                floor((System.currentTimeMillis() - it) / 86400000.0).toLong()
            player.minSessionCount = days
        }

        suitableStorage.clearCache()
        suitableStorage.saveExperiments(player)
    }

    /**
     * Leaving the foreground drops a pending offer: only while the second timer runs are the
     * timer, gate, suitable ids and stored state reset and reporting restored. The report callback
     * is cleared in every case, so events are ignored until onForeground sets it again.
     */
    override fun onBackground() {
        active = false
        if (timerService.getSecondTimer().isActive()) {
            timerService.getSecondTimer().cancel()

            cleanup()

            experimentGate.reset()

            suitableStorage.removeSuitableExperimentIds(suitableStorage.getSuitableExperimentIds())

            // The refusal is reported only when getState returns null.
            if (experimentStorage.getState() == null) {
                listener?.onChanged(
                    ResultCode.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }

            experimentStorage.reset()

        }
        eventController.reportCallback = null
    }

    /**
     * Re-installs the event callback only when no experiment is loaded and no callback is set, so
     * a handler already in place is kept.
     */
    override fun onForeground() {
        active = true
        if (experimentStorage.isLoaded()) return

        if (this.eventController.reportCallback == null) {
            this.eventController.reportCallback = { onEventReceived(it) }
        }
    }

    /**
     * Ends an offer on logic: the gate and stored state are reset, an EventHandler becomes the
     * report callback, and cleanup resumes reporting. The second timer's tasks and the nested
     * handlers end an offer through it.
     */
    private fun finish(logic: ABTestLogic) {
        with(logic) {
            experimentGate.reset()
            experimentStorage.reset()
            eventController.reportCallback = EventHandler(this)
            cleanup()
        }
    }

    /**
     * Like finish, but it also stops the second timer, drops the given ids from the suitable set
     * and clears the experiments held by eventController; applyExperiment calls it when the gate
     * rejects a marker.
     */
    private fun refuseExperiments(experiments: List<Long>) {
        timerService.getSecondTimer().cancel()
        suitableStorage.removeSuitableExperimentIds(experiments)
        eventController.setExperiments(null)
        experimentGate.reset()
        experimentStorage.reset()
        eventController.reportCallback = EventHandler(this)
        cleanup()
    }

    /**
     * Starts an offer for a known marker without waiting for a server answer: reporting stops, the
     * config timer is cancelled, the second timer is armed to expire the offer, and the marker is
     * applied at once. onComplete(Success) and onStart are sent before applyExperiment, so the
     * listener sees the start before the onChanged result.
     */
    fun activate(marker: ExperimentMarker) {
        eventController.stopReporting()

        timerService.getFirstTimer().cancel()
        // The task expires the offer: the stored experiment, if any, is removed from the suitable
        // set, and the offer is ended through finish.
        timerService.getSecondTimer().schedule {
            val experiment = experimentStorage.getDefaultState()
            if (experiment != null) {
                SdkLogger.trace("[A/B-Test Module] Involved experiment [${experiment.idKey}] was cancelled.\n\tReason: time is over")
                suitableStorage.removeSuitableExperimentIds(listOf(experiment.idKey))
            } else {
                SdkLogger.trace("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }
            finish(this)
        }

        listener?.onComplete(StatusCode.Success)
        listener?.onStart()
        applyExperiment(marker)
    }

    /**
     * Looks for suitable experiments matching eventObject (null when called from start). On a
     * match while the module is enabled, it turns into a pending offer: queued report events are
     * cleared, reporting and the callback are stopped, the matched ids are stored, the second
     * timer is armed, and configService.connect asks for the offer.
     */
    internal fun onEventReceived(eventObject: EventObject?) {
        if (stopped) return
        if (experimentStorage.isLoaded()) return

        val experiments = suitableStorage.queryExperiments(eventObject)
        if (this.eventController.isEnabled() && experiments.isNotEmpty()) {
            SdkLogger.notice("[A/B-Test Module] Suitable experiment is found!")

            eventObject?.let { this.eventController.setLastEventTime(it) }

            this.reportService.clearAll()
            this.eventController.stopReporting()
            this.eventController.reportCallback = null

            this.suitableStorage.setSuitableExperimentIds(experiments)

            // onComplete(Success) is sent only if the config timer was still running; cancelling
            // it here keeps its task from setting stopped later.
            if (this.timerService.getFirstTimer().isActive()) {
                this.timerService.getFirstTimer().cancel()
                this.listener?.onComplete(StatusCode.Success)
            }

            this.listener?.onStart()

            // The same expiry as in activate, but it is logged as fatal, and nothing is logged
            // when no experiment is stored.
            this.timerService.getSecondTimer().schedule {
                val experiment = this.experimentStorage.getDefaultState()
                if (experiment != null) {
                    this.suitableStorage.removeSuitableExperimentIds(listOf(experiment.idKey))
                    SdkLogger.fatal("[A/B-Test Module] Involved experiment [${experiment.idKey}] was cancelled.\n\tReason: time is over")
                }
                this.finish(this@ABTestLogic)
            }

            this.configService.connect()
        }
    }

    /**
     * Settles an offer for marker, and the gate chooses the branch. A refusal drops the marker's
     * id, resets the state through refuseExperiments and reports onChanged(Failure) with the
     * reason.
     */
    private fun applyExperiment(marker: ExperimentMarker) {
        if (experimentGate.isAllowed(marker)) {
            // Acceptance ends the offer: its timer stops and reporting resumes, tagged with the
            // marker. It is reported through onChanged with ResultCode.Success.
            timerService.getSecondTimer().cancel()
            cleanup()
            listener?.onChanged(ResultCode.Success)

        } else {
            val ex =
                Exception("[A/B-Test Module] Involved experiment [${marker.idKey}] was cancelled.\n\tReason: remote configuration intersection error")
            refuseExperiments(listOf(marker.idKey))
            listener?.onChanged(ResultCode.Failure, ex)
        }
    }

    /**
     * Undoes the pause set up by onEventReceived: the stored last event time is cleared, reporting
     * resumes, and events queued in reportService are dropped.
     */
    private fun cleanup() {
        eventController.clearLastEventTime()
        eventController.startReporting()
        reportService.clearAll()
    }

    /**
     * Syncs the user's experiments, rebuilds the audience with no userData and disconnects
     * configService. It then arms the first timer unless that timer already runs or its timeout is
     * zero or less. When the timer fires, stopped is set and onComplete(Failure) is sent, so later
     * events are ignored.
     */
    fun startConfigTimer() {
        experimentSyncService.syncUserExperiments()
        sendReport(null)

        configService.disconnect()

        if (timerService.getFirstTimer().isActive()) return

        if (timerService.getFirstTimer().getTimeout() > 0) {
            timerService.getFirstTimer()
                .schedule {
                    stopped = true
                    listener?.onComplete(StatusCode.Failure)
                    SdkLogger
                        .verbose("[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired")
                }
        }
    }

    /**
     * Runs on Dispatcher by way of RefreshHandler. With no suitable ids it does nothing, and while
     * the offer timer still runs it asks again through connect. Once that timer has ended and the
     * app is active, the offer counts as timed out: the ids are removed and the offer is ended.
     */
    class OfferTimeoutHandler(private val controller: ABTestLogic) : () -> Unit {
        override fun invoke() {
            val experiments = controller.suitableStorage.getSuitableExperimentIds()
            if (experiments.isEmpty()) return

            if (controller.timerService.getSecondTimer().isActive()) {
                controller.configService.connect()
            } else if (controller.active) {
                val ex =
                    Exception("[A/B-Test Module] Offer from acme not received within the allotted ${controller.timerService.getSecondTimer().getTimeout()} seconds")
                controller.listener?.onChanged(ResultCode.Failure, ex)

                controller.suitableStorage.removeSuitableExperimentIds(experiments)
                SdkLogger
                    .notice("[A/B-Test Module] Suitable experiments [$experiments] marked as refused")
                controller.finish(controller)
            }
        }
    }

    /**
     * Handles the server's answer. An empty list is a refusal that deactivates the suitable
     * experiments through experimentSyncService. Otherwise, only while the second timer runs, the
     * first offer alone is stored and applied. If the timer has ended and the app is active, the
     * answer came too late and the suitable ids are removed instead.
     */
    class OfferHandler(
        private val offers: List<InvolvedExperiment>,
        private val controller: ABTestLogic,
        private val suitableExperiments: SuitableExperiments
    ) : () -> Unit {
        override fun invoke() {
            if (offers.isEmpty()) {
                val ex = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                controller.listener?.onChanged(ResultCode.Failure, ex)
                controller.timerService.getSecondTimer().cancel()
                controller.experimentSyncService.deactivateExperiments(suitableExperiments.suitableExperiments)
                controller.finish(controller)

                SdkLogger
                    .trace("[A/B-Test Module] Suitable experiments [${suitableExperiments.suitableExperiments}] marked as refused")

            } else if (controller.timerService.getSecondTimer().isActive()) {
                offers.firstOrNull()?.let {
                    val marker = ExperimentMarker(it.id, it.group)
                    SdkLogger
                        .notice("[A/B-Test Module] Offer accept experiment id:[${it.id}] group:[${it.group}]")

                    controller.experimentStorage.setState(marker)
                    controller.applyExperiment(marker)
                }
            } else if (controller.active) {
                val ex =
                    Exception("[A/B-Test Module] Offer from acme not received within the allotted ${controller.timerService.getSecondTimer().getTimeout()} seconds")
                controller.listener?.onChanged(ResultCode.Failure, ex)

                controller.suitableStorage.removeSuitableExperimentIds(suitableExperiments.suitableExperiments)
                SdkLogger
                    .notice("[A/B-Test Module] Suitable experiments [${suitableExperiments.suitableExperiments}] marked as refused")

                controller.finish(controller)
            }
        }
    }

    /**
     * Hands the answer to Dispatcher as an OfferHandler rather than handling it in place.
     */
    class InvolvedExperimentsHandler(
        private val controller: ABTestLogic
    ) : (List<InvolvedExperiment>, SuitableExperiments) -> Unit {
        override fun invoke(
            involvedExp: List<InvolvedExperiment>,
            suitableExp: SuitableExperiments
        ) {
            Dispatcher
                .dispatch(OfferHandler(involvedExp, controller, suitableExp))
        }
    }

    /**
     * Ignored once an experiment is stored; otherwise the error is logged, reported as
     * onChanged(Failure), and the offer is ended.
     */
    class ErrorHandler(
        private val controller: ABTestLogic
    ) : (Exception) -> Unit {
        override fun invoke(exception: Exception) {
            val definedExperiment = controller.experimentStorage.getDefaultState()
            if (definedExperiment != null) return

            SdkLogger.error("", exception)
            controller.listener?.onChanged(ResultCode.Failure, exception)
            controller.finish(controller)
        }
    }

    /**
     * Defers the timeout check to Dispatcher as an OfferTimeoutHandler.
     */
    class RefreshHandler(
        private val controller: ABTestLogic
    ) : () -> Unit {
        override fun invoke() {
            Dispatcher.dispatch(OfferTimeoutHandler(controller))
        }
    }

    fun start() {
        // Listens for reported events, then checks once with no event; a match there clears the
        // callback again while its offer is pending.
        eventController.reportCallback = { eventObject -> onEventReceived(eventObject) }
        onEventReceived(null)
    }
}
