package analytics

import app.accrual.AppContext
import app.accrual.EventDispatcher
import app.accrual.EventTracking
import app.accrual.ProfileState
import app.accrual.SessionTimer
import app.accrual.SyncController
import app.accrual.SyncListener
import abtest.ExperimentGate
import abtest.ExperimentRepository
import abtest.ExperimentStateStore
import abtest.ExperimentSyncService
import abtest.TimerProvider

/**
 * This interface defines the methods that will be implemented by the component provider
 */
interface ComponentProvider {
    /**
     * This method returns the experimentStateStore
     *
     * @return the experimentStateStore
     */
    val experimentStateStore: ExperimentStateStore

    /**
     * This method returns the experimentGate
     *
     * @return the experimentGate
     */
    val experimentGate: ExperimentGate

    /**
     * This method returns the syncListener
     *
     * @return the syncListener
     */
    val syncListener: SyncListener

    /**
     * This method returns the syncController
     *
     * @return the syncController
     */
    val syncController: SyncController

    /**
     * This method returns the profileState
     *
     * @return the profileState
     */
    val profileState: ProfileState

    /**
     * This method returns the experimentRepository
     *
     * @return the experimentRepository
     */
    val experimentRepository: ExperimentRepository

    /**
     * This method returns the eventTracking
     *
     * @return the eventTracking
     */
    val eventTracking: EventTracking

    /**
     * This method returns the appContext
     *
     * @return the appContext
     */
    val appContext: AppContext

    /**
     * This method returns the timerProvider
     *
     * @return the timerProvider
     */
    val timerProvider: TimerProvider

    /**
     * This method returns the sessionTimer
     *
     * @return the sessionTimer
     */
    val sessionTimer: SessionTimer

    /**
     * This method returns the experimentSyncService
     *
     * @return the experimentSyncService
     */
    val experimentSyncService: ExperimentSyncService

    /**
     * This method returns the eventDispatcher
     *
     * @return the eventDispatcher
     */
    val eventDispatcher: EventDispatcher
}
