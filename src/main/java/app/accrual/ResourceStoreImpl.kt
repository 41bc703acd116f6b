package app.accrual

import account.UserManager
import app.model.User
import app.storage.DeletableEventRepository
import app.storage.EventParam
import analytics.storage.ColumnValue
import app.wallet.CurrencyRecord
import app.wallet.FlowType
import events.ParamMap

/**
 * The resources the current user spent, earned and bought on the current level, one row per type
 * and name in levelResource.
 */
internal class ResourceStoreImpl(
    private val stateManager: UserManager,
    private val levelRepository: DeletableEventRepository,
) : ResourceStore {

    /**
     * Stored under the current user; an amount of the same type and name is added to its row.
     */
    override fun insert(resource: CurrencyRecord) {
        if (!stateManager.getCurrentProject().trackingAvailable) return
        resource.userId = stateManager.getCurrentUser().id
        val stored = load().find { it.userId == resource.userId && it.type == resource.type && it.name == resource.name }
        if (stored != null) {
            stored.amount += resource.amount
            levelRepository.update(listOf(EventParam("_id", ColumnValue.LongValue(stored.id))), stored)
        } else {
            levelRepository.save(resource)
        }
    }

    override fun getSpentBalance(amount: Long) = balance(FlowType.Spent, amount)

    override fun getEarnedBalance(amount: Long) = balance(FlowType.Earned, amount)

    override fun getBoughtBalance(amount: Long) = balance(FlowType.Bought, amount)

    override fun clearAll() {
        levelRepository.deleteRows("levelResource", "userId", listOf(stateManager.getCurrentUser().id))
    }

    override fun stop() {
        levelRepository.clear()
    }

    override fun deleteForUsers(userList: List<User>) {
        levelRepository.deleteRows("levelResource", "userId", userList.map { it.id })
    }

    /**
     * Null when the current user has no resource of this type among the first amount records.
     */
    private fun balance(type: FlowType, amount: Long): ParamMap? {
        val userId = stateManager.getCurrentUser().id
        val records = load().filter { it.userId == userId }.take(amount.toInt()).filter { it.type == type }
        return if (records.isEmpty()) null else ParamMap(records.associate { it.name to it.amount })
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() = levelRepository.load(CurrencyRecord.SCHEMA.columns()) as List<CurrencyRecord>
}
