/*
 * Nothing is built until it is first asked for, since every component is a lazy property. The A/B
 * components share the two A/B repositories, idStorage and initialData. EventTracker, ReportSender
 * and ExperimentGateImpl all get the same abTestModule, and the gate hands its marker to that
 * module.
 */
package analytics

import abtest.AbTestRepository
import abtest.AudienceAbTestEvaluator
import abtest.TimerPair
import abtest.ExperimentGate
import abtest.ExperimentGateImpl
import abtest.ExperimentRepository
import abtest.ExperimentStateStore
import abtest.ExperimentSyncManager
import abtest.ExperimentSyncService
import abtest.SyncListenerImpl
import abtest.TimerProvider
import account.AbTestModule
import account.IdStorage
import account.UserManagerImpl
import app.accrual.AppContext
import app.accrual.AppContextImpl
import app.accrual.CurrencyAccrual
import app.accrual.CurrencyAccrualManager
import app.accrual.EventDispatcher
import app.accrual.EventTracker
import app.accrual.EventTracking
import app.accrual.Filter
import app.accrual.LifecycleCallbacks
import app.accrual.ProfileState
import app.accrual.ProfileStateImpl
import app.accrual.ProgressCallbacks
import app.accrual.ProgressCallbacksImpl
import app.accrual.ReportSender
import app.accrual.ResourceStore
import app.accrual.ResourceStoreImpl
import app.accrual.RestoreEventTracker
import app.accrual.SessionTimer
import app.accrual.SessionTimerImpl
import app.accrual.SyncController
import app.accrual.SyncListener
import app.accrual.TimerService
import app.accrual.UserPropertyStore
import settings.ConfigHolder
import settings.InitialData

/**
 * Builds each component of the core once, from the user manager and the repositories. The
 * tracker, the A/B logic and the people listener set callbacks on the same objects, so every
 * getter returns the one shared instance.
 */
internal class DomainClient private constructor(
    private val userManager: UserManagerImpl,
    private val repos: ServiceProviderImpl,
    private val idStorage: IdStorage,
    private val abTestModule: AbTestModule,
    private val initialData: InitialData,
) : ComponentProvider, ServicesFactory {

    /**
     * AppContextImpl's init copies the stored exclusion lists into ArgumentValidator, so those
     * lists are set only once appContext or createAppContext is first reached.
     */
    override val appContext: AppContext by lazy { AppContextImpl(userManager, repos.projects, repos.paymentMarks) }
    override val profileState: ProfileState by lazy { ProfileStateImpl(userManager, repos.users, repos.tutorialMarks) }
    override val sessionTimer: SessionTimer by lazy { SessionTimerImpl(userManager, repos.users, repos.lifecycleRepository) }
    private val progressCallbacks: ProgressCallbacks by lazy { ProgressCallbacksImpl(userManager, repos.sdkSettings) }
    private val currencyAccrual: CurrencyAccrual by lazy { CurrencyAccrualManager(userManager, repos.currencyAccrualResources) }
    /**
     * This gets the same abTestModule that experimentGate passes each accepted marker to, and that
     * the report sender below also gets.
     */
    override val eventTracking: EventTracking by lazy { EventTracker(userManager, abTestModule, repos.events) }
    override val eventDispatcher: EventDispatcher by lazy {
        ReportSender(userManager, abTestModule, repos.reports, repos.events, repos.sdkSettings)
    }
    private val resourceStore: ResourceStore by lazy { ResourceStoreImpl(userManager, repos.levelResources) }
    private val lifecycleCallbacks: LifecycleCallbacks by lazy { TimerService(userManager) }
    override val syncController: SyncController by lazy { UserPropertyStore(userManager, repos.peopleCards) }
    private val filter: Filter by lazy { RestoreEventTracker(userManager, repos.subscriptions) }

    /**
     * connect reads the suitable ids from this idStorage, the same instance ExperimentSyncManager
     * and AudienceAbTestEvaluator receive.
     */
    override val syncListener: SyncListener by lazy { SyncListenerImpl(userManager, idStorage, repos.sdkSettings) }
    override val experimentSyncService: ExperimentSyncService by lazy {
        ExperimentSyncManager(userManager, idStorage, repos.abTestProject, repos.abTestExperiments, repos.abTestExperimentsState)
    }
    override val experimentStateStore: ExperimentStateStore by lazy {
        // AbTestRepository reads the assignment rows that ExperimentGateImpl updates through the
        // same abTestExperimentsState repository.
        AbTestRepository(userManager, repos.abTestExperiments, repos.abTestExperimentsState, initialData)
    }
    override val experimentRepository: ExperimentRepository by lazy {
        AudienceAbTestEvaluator(repos.abTestExperiments, repos.abTestExperimentsState, userManager, idStorage)
    }
    /**
     * The gate looks experiments up in abTestExperiments, stores the accepted marker in
     * abTestExperimentsState and hands it to abTestModule.
     */
    override val experimentGate: ExperimentGate by lazy { ExperimentGateImpl(userManager, repos.abTestExperiments, repos.abTestExperimentsState, abTestModule) }
    /**
     * The first timer takes initialData.first and the second takes initialData.second, each as its
     * own TimerImpl.
     */
    override val timerProvider: TimerProvider by lazy { TimerPair(initialData.first, initialData.second) }

    /**
     * Each create call returns the lazy property, so the first call builds the component and later
     * calls return that same object.
     */
    override fun createAppContext() = appContext
    override fun createProfileState() = profileState
    override fun createSessionTimer() = sessionTimer
    override fun createProgressCallbacks() = progressCallbacks
    override fun createCurrencyAccrual() = currencyAccrual
    override fun createEventTracking() = eventTracking
    override fun createEventDispatcher() = eventDispatcher
    override fun createResourceStore() = resourceStore
    override fun createLifecycleCallbacks() = lifecycleCallbacks
    override fun createSyncController() = syncController
    override fun createFilter() = filter
    /**
     * This returns the same ReportSender as createEventDispatcher, so the scheduled flush and any
     * other caller work on one instance.
     */
    override fun eventStorage() = eventDispatcher

    /**
     * This is the idStorage given to create, shared with the A/B components above.
     */
    fun getSessionState(): IdStorage = idStorage

    companion object {
        /**
         * This forwards userManager, repos, idStorage, abTestModule and initialData to the private
         * constructor.
         */
        fun create(
            userManager: UserManagerImpl,
            repos: ServiceProviderImpl,
            idStorage: IdStorage,
            abTestModule: AbTestModule,
            initialData: InitialData,
            configHolder: ConfigHolder,
        ) = DomainClient(userManager, repos, idStorage, abTestModule, initialData)
    }
}
