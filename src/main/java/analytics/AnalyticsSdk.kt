/*
 * Serves as the single entry point that sets up the analytics and A/B testing layers once and then
 * exposes them through the public holder properties. initialize refuses a second call and hands
 * all construction to a Dispatcher block. That block validates the app key, builds storage through
 * ServiceProviderImpl, then device, account and identity managers, and one DomainClient. The A/B
 * test logic and the EventTracker both use that DomainClient. The block then applies the
 * configured tracking availability and starts the tracker or logs that it is inactive. Only at its
 * end does it wire the tracker and client into logic, people, session, messaging and broadcast, so
 * until then these hold default-constructed instances.
 */
package analytics

import abtest2.AbTestInitializer
import abtest2.ABTestLogic as AbTestLogic
import abtest2.AbTestRegistrar
import abtest2.ConfigReceiver
import abtest2.ABTestLogic.ErrorHandler
import abtest2.ABTestLogic.InvolvedExperimentsHandler
import abtest2.ABTestLogic.RefreshHandler
import abtest2.ResetStateAction
import abtest2.ResetStateTask
import abtest2.UserDataHandler
import abtest2.UserSwitchHandler
import abtest2.UsersListHandler
import android.content.Context
import broadcast.BroadcastCallback
import broadcast.BroadcastHolder
import app.status.Callback
import app.analytics.SdkConfiguration
import account.AbTestModuleImpl as AbTestManager
import account.DeviceManager
import account.UserManagerImpl as DomainIdentityHolder
import account.AccountRepository
import account.SessionStateImpl as SessionManager
import events.TrackingEvent
import app.logging.DevToDevLogger as SdkLogger
import app.service.DelegateHolder
import app.service.ServiceLocator
import app.migration.SdkDataMigrator
import app.logging.level.LogLevel
import options.TrackingAvailability
import app.user.CheatTesterListener
import app.user.UserDataManager
import session.SessionHolder
import settings.ConfigHolder
import settings.InitialData
import dispatch.Dispatcher
import app.tracking.ConfigListener
import app.tracking.EnableSessionTask
import app.tracking.EnoughEventsTask
import app.tracking.EventTracker
import app.tracking.FlushAction
import app.tracking.ScheduleAccrualTask
import app.tracking.ScheduleDisableTask
import app.tracking.ScheduleDispatchTask
import app.tracking.ScheduleFlushTask
import app.tracking.ScheduleTimerTask
import app.tracking.SdkFacade
import validation.EventFactory

object AnalyticsSdk {
    /**
     * Read once, when the dispatched block builds DeviceManager. Changing it after that block has run
     * does not reach the DeviceManager already created.
     */
    var isTrackingEnabled: Boolean = false
    /**
     * At the end of the dispatched block its listener becomes the EventTracker, and its callbacks
     * are registered with the lifecycle repository.
     */
    var logic: SdkFacade = SdkFacade()
        private set
    internal var people: UserDataManager = UserDataManager()
        private set
    var session: SessionHolder = SessionHolder()
        private set
    var messaging: DelegateHolder = DelegateHolder()
        private set
    val broadcast: BroadcastHolder = BroadcastHolder()
    val push: AbTestInitializer = AbTestRegistrar()
    /**
     * Passed to DomainClient.create together with config when initialize runs.
     */
    val settings: InitialData = InitialData(0.0, 10.0, false)
    var config: ConfigHolder = ConfigHolder()
        private set
    /**
     * Set before any work is dispatched, so a repeated initialize call is refused even while the
     * first block is still pending, or after it returned early on a rejected app key.
     */
    private var initialized = false

    init {
        // Runs once, when the object is first accessed, so the version string reaches the logger
        // before any initialize or logging call made through this object.
        SdkLogger.setSdkVersion("2.3.4")
    }

    /**
     * Debug mode logs everything; turning it off goes back to the logger's default level.
     */
    fun enableDebugMode(enabled: Boolean) {
        SdkLogger.setLevel(if (enabled) LogLevel.Debug else LogLevel.Error)
    }

    fun initialize(
        appKey: String,
        analyticsConfiguration: SdkConfiguration,
        context: Context,
        listener: Callback? = null
    ) {
        if (initialized) {
            SdkLogger.error("In the Initialize method an error has occurred: SDK is already initialized", null)
            return
        }

        initialized = true
        // Everything that follows runs inside this block, including the log level from the
        // configuration and every assignment to the public holders.
        Dispatcher.execute {
            // LogLevel.Unknown means the configuration leaves the logger's current level, which
            // may come from enableDebugMode, untouched.
            if (analyticsConfiguration.logLevel != LogLevel.Unknown)
                SdkLogger.setLevel(analyticsConfiguration.logLevel)

            val appContext = context.applicationContext
            val factory = EventFactory
            val checkedAppKey = factory.validateAppKey(appKey)
            val validatedConfig = factory.validateConfiguration(analyticsConfiguration)
            
            // A rejected key stops the block before any repository or manager is built, so the
            // holders keep their defaults and broadcast is never started.
            if (checkedAppKey == null) return@execute

            val repos = ServiceProviderImpl(appContext)
            val deviceManager = DeviceManager(
                repos.dataProvider,
                repos.deviceIdentifiers,
                repos.sdkUuid,
                repos.sdkTools,
                isTrackingEnabled,
            )

            val accountRepository = AccountRepository(
                checkedAppKey,
                repos.projects,
                repos.users
            )

            val migrator = SdkDataMigrator(checkedAppKey, repos, appContext)
            val identityManager = DomainIdentityHolder(
                deviceManager,
                accountRepository,
                validatedConfig.userId,
                migrator
            )

            val sessionManager = SessionManager()
            val dalroMex = AbTestManager()

            val domainClient = DomainClient.create(
                identityManager,
                repos,
                sessionManager,
                dalroMex,
                settings,
                config
            )

            // A/B testing is set up only when a listener is supplied; without one, no AbTestLogic
            // is created and push is never bound.
            if (listener != null) {
                val abTestGate = AbTestLogic(
                    domainClient,
                    dalroMex
                )
                // The gate is bound and all its service handlers are registered before the config
                // timer starts and before start or activate runs, so no event fires into an
                // unwired handler.
                push.bind(abTestGate, repos.lifecycleRepository)
                abTestGate.listener = listener
                abTestGate.profileService.refresh()
                abTestGate.configService.setOnStatus(ConfigReceiver(abTestGate))
                abTestGate.configService.setOnData(UserDataHandler(abTestGate))
                abTestGate.configService.setOnResult(InvolvedExperimentsHandler(abTestGate))
                abTestGate.configService.setOnClosed(RefreshHandler(abTestGate))
                abTestGate.configService.setOnError(ErrorHandler(abTestGate))
                abTestGate.profileService.setOnReady(ResetStateAction(abTestGate))
                abTestGate.profileService.setOnUsersDeleted(UsersListHandler(abTestGate))
                abTestGate.remoteConfigService.setOnResume(ResetStateTask(abTestGate))
                abTestGate.profileService.setOnUserSelected(UserSwitchHandler(abTestGate))
                abTestGate.experimentSyncService.saveConfigVersion()
                abTestGate.startConfigTimer()

                val marker = abTestGate.experimentStorage.getDefaultState()

                // With no stored default state, a fresh start is made. Otherwise the marker is
                // reactivated unless its experiment is active and storage is not empty. In that
                // case the experiment is deactivated, the storage reset and a fresh start made.
                // Example: marker present, experiment active, storage non-empty leads to
                // deactivate, reset, start; the same marker with empty storage leads to
                // activate(marker).
                if (marker == null) abTestGate.start()
                else {
                    val id = marker.idKey
                    val mayReactivate = abTestGate.experimentStorage.isEmpty()

                    if (abTestGate.experimentStorage.isExperimentActive(id) && !mayReactivate) {
                        abTestGate.experimentSyncService.deactivateExperiments(listOf(id))
                        abTestGate.experimentStorage.reset()
                        abTestGate.start()
                    } else abTestGate.activate(marker)
                }
            }

            val tracker = EventTracker(
                domainClient,
                appContext,
            )

            // Each lifecycle, limit, progress and buffer callback wraps the same tracker, so every
            // scheduled task acts on this one instance.
            tracker.activityTracker.setOnStart(ScheduleTimerTask(tracker))
            tracker.activityTracker.setOnCancel(ScheduleAccrualTask(tracker))
            tracker.activityTracker.setOnPause(ScheduleDisableTask(tracker))
            tracker.activityTracker.setOnStop(ScheduleFlushTask(tracker))
            tracker.eventSender.setOnLimitReached(EnoughEventsTask(tracker))
            tracker.syncManager.setOnProgress(ConfigListener(tracker))

            tracker.eventFlusher.setOnCompleted(ScheduleDispatchTask(tracker))
            tracker.analyticsBuffer.setOnStop(FlushAction(tracker))
            tracker.analyticsBuffer.setOnStart(EnableSessionTask(tracker))

            val trackingAvailability = validatedConfig.trackingAvailability

            // Enabling records a TrackingEvent(true) only on a change from disabled. When the
            // stored state already matches the configured availability, neither this branch nor
            // the next one runs.
            if (!tracker.settings.isEnabled() && trackingAvailability == TrackingAvailability.Enable) {
                tracker.settings.setEnabled(true)
                tracker.eventSender.track(TrackingEvent(true))
            }

            if (tracker.settings.isEnabled() && trackingAvailability == TrackingAvailability.Disable) {
                // Queued events and stored reports are cleared, and the trackers stopped before
                // the disabled state is saved.
                tracker.eventSender.clearEvents()
                tracker.eventFlusher.deleteReports()
                tracker.resourceTracker.stop()
                tracker.balanceTracker.clearResources()
                tracker.activityTracker.stop()
                tracker.settings.setEnabled(false)
            }

            // A null level leaves whatever level the tracker already has.
            val validatedCurrentLevel = validatedConfig.currentLevel
            if (validatedCurrentLevel != null) tracker.setCurrentLevel(validatedCurrentLevel)

            // Whether the SDK starts is decided by the stored state after the two availability
            // checks above. Example: stored enabled with availability Disable is cleared and
            // disabled here, so the warning path runs.
            if (tracker.settings.isEnabled()) tracker.startSdk()
            else {
                tracker.eventFlusher.track(TrackingEvent(false))
                SdkLogger
                    .warning("SDK not active!\n\tTracking status is Disable!")
            }

            // This wiring runs whether or not tracking is enabled, so the holders work with a
            // tracker that has not started.
            val lifecycleRepository = repos.lifecycleRepository
            logic.listener = tracker
            lifecycleRepository.addListener(logic.callbacks)
            broadcast.logicBroadcaster = tracker
            tracker.setTimeUpdateCallback(BroadcastCallback(broadcast))
            people.listener = CheatTesterListener(domainClient)
            session.sessionState = domainClient.getSessionState()

            val delegateHolder = ServiceLocator(
                domainClient,
                appContext
            )
            messaging.holder = delegateHolder
            // isReady is set and start called last, after every other holder has been assigned.
            broadcast.isReady = true
            broadcast.start()
        }
    }
}
