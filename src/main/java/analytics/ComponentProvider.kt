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
     * This method returns the abTestStorage
     *
     * @return the abTestStorage
     */
    val dataStore: ExperimentStateStore

    /**
     * This method returns the authService
     *
     * @return the authService
     */
    val identityStore: ExperimentGate

    /**
     * This method returns the abTestService
     *
     * @return the abTestService
     */
    val sessionStore: SyncListener

    /**
     * This method returns the eventDispatcherService
     *
     * @return the eventDispatcherService
     */
    val eventQueue: SyncController

    /**
     * This method returns the appsflyerService
     *
     * @return the appsflyerService
     */
    val attributionStore: ProfileState

    /**
     * This method returns the currentExperiments
     *
     * @return the currentExperiments
     */
    val pushStore: ExperimentRepository

    /**
     * This method returns the offerService
     *
     * @return the offerService
     */
    val remoteConfig: EventTracking

    /**
     * This method returns the networkClient
     *
     * @return the networkClient
     */
    val networkClient: AppContext

    /**
     * This method returns the testModeDataRequester
     *
     * @return the testModeDataRequester
     */
    val messagingStore: TimerProvider

    /**
     * This method returns the clockService
     *
     * @return the clockService
     */
    val schedulerStore: SessionTimer

    /**
     * This method returns the remoteConfigService
     *
     * @return the remoteConfigService
     */
    val cacheStore: ExperimentSyncService

    /**
     * This method returns the configService
     *
     * @return the configService
     */
    val syncStore: EventDispatcher
}
