package analytics

import app.accrual.AppContext
import app.accrual.CurrencyAccrual
import app.accrual.EventDispatcher
import app.accrual.EventTracking
import app.accrual.Filter
import app.accrual.LifecycleCallbacks
import app.accrual.ProfileState
import app.accrual.ProgressCallbacks
import app.accrual.ResourceStore
import app.accrual.SessionTimer
import app.accrual.SyncController

/**
 * The tracking side's view of the component provider. Each call returns the one shared instance
 * of its component, so callbacks set through one caller reach the others.
 */
interface ServicesFactory {
    fun createAppContext(): AppContext
    fun createProfileState(): ProfileState
    fun createSessionTimer(): SessionTimer
    fun createProgressCallbacks(): ProgressCallbacks
    fun createCurrencyAccrual(): CurrencyAccrual
    fun createEventTracking(): EventTracking
    fun createEventDispatcher(): EventDispatcher
    fun createResourceStore(): ResourceStore
    fun createLifecycleCallbacks(): LifecycleCallbacks
    fun createSyncController(): SyncController
    fun createFilter(): Filter

    /**
     * The report sender, reached by the scheduled flush.
     */
    fun eventStorage(): EventDispatcher
}
