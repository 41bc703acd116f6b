/*
 * Supplies the SDK's storage and request dependencies, each created lazily on first access. Every
 * repository is a named table over one shared SqlStorage database, which is itself opened only
 * when the first repository is read. createStorage yields a plain ModelTable, and
 * createResourceStorage yields a deletable EventTableRepository. PUBLICATION mode lets concurrent
 * first reads each run an initializer, but all callers then see the first value stored. The lazy
 * blocks read appContext only when evaluated, so the assignment in the init block, after the
 * delegates are declared, is in place before any of them runs.
 */
package analytics

import android.app.Application
import android.content.Context
import analytics.backend.BackendApiClient
import attribution.data.ContextDataProvider
import attribution.data.DataProvider
import analytics.storage.DatabaseHelper
import http.NetworkClient
import lifecycle.LifecycleRepository
import lifecycle.LifecycleRepositoryImpl
import app.identity.IdentityRequestFactory
import parsing.JsonParser
import config.DefaultRequestFactory
import config.RequestFactory
import app.storage.DeletableEventRepository
import app.storage.EventDatabase
import app.storage.EventRepository
import app.storage.EventTableRepository
import app.storage.ModelTable
import app.storage.SqlStorage

class ServiceProviderImpl(appContext: Context) : ServiceProvider {
    private val appContext: Context
    val dataProvider: DataProvider by lazy(LazyThreadSafetyMode.PUBLICATION) { ContextDataProvider(appContext) }
    val lifecycleRepository: LifecycleRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The cast throws ClassCastException on first read if the application context is not an
        // Application.
        LifecycleRepositoryImpl(appContext.applicationContext as Application)
    }
    /**
     * The SQL-backed EventDatabase. Every table below shares this
     * one DatabaseHelper-backed store.
     */
    private val database: EventDatabase by lazy(LazyThreadSafetyMode.PUBLICATION) { SqlStorage(DatabaseHelper(appContext)) }
    /**
     * Builds its own network, request and parser chain and does not touch the database.
     */
    override val sdkSettings: RequestFactory by lazy(LazyThreadSafetyMode.PUBLICATION) { DefaultRequestFactory(BackendApiClient(NetworkClient(), IdentityRequestFactory(), JsonParser())) }
    override val abTestProject: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("abTestProject") }
    override val projects: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("projects") }
    override val users: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("users") }
    val deviceIdentifiers: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("deviceIdentifiers") }
    /**
     * Property names and table names can differ, as here and for tutorialMarks. Only the string
     * decides which table is opened, so changing it points the property at different stored data.
     */
    val sdkUuid: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("devToDevUuid") }
    override val paymentMarks: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("paymentMarks") }
    override val tutorialMarks: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("tutorialMarkEntry") }
    override val events: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("events") }
    override val levelResources: DeletableEventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createResourceStorage("levelResource") }
    override val currencyAccrualResources: DeletableEventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createResourceStorage("currencyAccrualResources") }
    override val peopleCards: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("peopleCards") }
    override val reports: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("reports") }
    val messagingCategory: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("messagingCategory") }
    val sdkTools: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("sdkTools") }
    override val subscriptions: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("subscriptions") }
    override val abTestExperiments: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("abTestExperiments") }
    override val abTestExperimentsState: EventRepository by lazy(LazyThreadSafetyMode.PUBLICATION) { createStorage("abTestExperimentsState") }

    /**
     * Both helpers wrap the same database and differ only in the repository type they return. Each
     * call creates a new wrapper, and the lazy delegates make that happen at most once per
     * property in the usual case.
     */
    private fun createStorage(name: String): EventRepository = ModelTable(name, database)
    private fun createResourceStorage(name: String): DeletableEventRepository = EventTableRepository(name, database)

    init {
        this.appContext = appContext
    }
}
