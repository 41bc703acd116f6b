/*
 * Every getter reads the current project from the user manager on each call, so a project switch
 * shows at once. Each setter changes the in-memory project row first and then writes the whole row
 * back through saveProject.
 */
package app.accrual

import account.UserManager
import analytics.storage.ColumnValue
import app.payment.PaymentMark
import app.storage.EventParam
import app.storage.EventRepository
import config.ConfigEntry
import dispatch.Dispatcher
import validation.ArgumentValidator

/**
 * The settings of the current project: tracking availability, the referrer-sent mark and the
 * server configuration are kept in its row, the used payment order ids in paymentMarks. The
 * configuration's exclusion lists are what ArgumentValidator checks.
 */
internal class AppContextImpl(
    private val stateManager: UserManager,
    private val projectRepository: EventRepository,
    private val paymentRepository: EventRepository,
) : AppContext {

    /**
     * The stored configuration's exclusions take effect as soon as this is built, before any new
     * entry arrives. A null exclude sets null.
     */
    init {
        ArgumentValidator.eventExclusions = stateManager.getCurrentProject().configuration.exclude?.eventsList
    }

    /**
     * This is a getter, so it always reflects the configuration that addItem last put on the
     * project.
     */
    private val configuration get() = stateManager.getCurrentProject().configuration

    override fun isEnabled() = stateManager.getCurrentProject().trackingAvailable
    override val isReferralSent get() = stateManager.getCurrentProject().isReferralSent
    /**
     * isLoaded reports the configuration's userCounting flag.
     */
    override val isLoaded get() = configuration.userCounting
    override val settings get() = stateManager.getAppInfo()
    override val preferences get() = stateManager.getDeviceInfo()
    override val account get() = stateManager.getDeviceIdentifiers()
    override val cache get() = stateManager.getAdvertisingInfo()
    override val repository get() = stateManager.getAdvertisingProvider()
    override val info get() = stateManager.getPlatformSettings()
    override val numberOfCurrencies get() = configuration.numberOfCurrencies
    override val eventParamsCount get() = configuration.eventParamsCount
    override fun getUserCardKeysCount() = configuration.userCardKeysCount

    /**
     * Closing only writes the current project row back.
     */
    override fun close() {
        saveProject()
    }

    /**
     * The install referrer is asked for once; its encrypted source reaches callback on the SDK thread.
     */
    override fun requestInstallReferrer(callback: (String) -> Unit) {
        stateManager.requestInstallReferrer { source -> Dispatcher.post { callback(source) } }
    }

    /**
     * With user counting off, the other users' data is not kept.
     */
    override fun isAllowed(entry: ConfigEntry) = !entry.userCounting

    override fun addItem(entry: ConfigEntry) {
        // The entry replaces the configuration in memory, then the validator's lists follow it,
        // then the row is saved.
        stateManager.getCurrentProject().configuration = entry
        ArgumentValidator.eventExclusions = entry.exclude?.eventsList
        saveProject()
    }

    override fun setEnabled(enabled: Boolean) {
        stateManager.getCurrentProject().trackingAvailable = enabled
        saveProject()
    }

    override fun setSourceSent(sent: Boolean) {
        stateManager.getCurrentProject().isReferralSent = sent
        saveProject()
    }

    override fun saveOrderId(identifier: String) {
        paymentRepository.save(PaymentMark(-1, stateManager.getCurrentProject().rowId, identifier))
    }

    @Suppress("UNCHECKED_CAST")
    override fun isOrderIdUsed(identifier: String): Boolean {
        val projectId = stateManager.getCurrentProject().rowId
        // Every payment mark is loaded and scanned, and both project and order id must match. An
        // id saved under another project gives false.
        return (paymentRepository.load(PaymentMark.columns()) as List<PaymentMark>)
            .any { it.projectId == projectId && it.orderId == identifier }
    }

    private fun saveProject() {
        val project = stateManager.getCurrentProject()
        // The row is matched by "_id" holding the project's rowId, and the whole project object is
        // written.
        projectRepository.update(listOf(EventParam("_id", ColumnValue.LongValue(project.rowId))), project)
    }
}
