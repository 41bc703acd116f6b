/*
 * Stores currency accrual records in a deletable repository and answers queries about them for the
 * current or a given user. Every read loads all rows through TRANSACTION_SCHEMA and filters them
 * in memory by userId. Saving merges a record into an existing row with the same user, type,
 * source and name, clamping the sum to the Int range, or inserts it when no row matches. Deletes
 * go by userId against the currencyAccrualResources table, except clearResources, which empties
 * the whole repository.
 */
package app.accrual

import account.UserManager
import analytics.storage.NumericColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.analytics.ResourceOrigin
import app.logging.DevToDevLogger as AppLogger
import app.model.User
import app.storage.DeletableEventRepository
import app.storage.EventParam
import app.wallet.TransactionRecord
import analytics.storage.ColumnValue
import events.ParamMap

internal class CurrencyAccrualManager(
    private val stateManager: UserManager,
    private val currencyAccrualRepository: DeletableEventRepository,
) : CurrencyAccrual {

    /**
     * Unlike the interface, these never return null; when the user has no matching records they
     * return an empty map.
     */
    override fun fetchBought(amount: Long, user: User?): Map<String, ParamMap> =
        loadData(ResourceOrigin.Bought, amount, user)

    override fun fetchEarned(amount: Long, user: User?): Map<String, ParamMap> =
        loadData(ResourceOrigin.Earned, amount, user)

    /**
     * Returns the timestamp of the first record for this user in the order load returns them, or
     * null when the user has none; no sorting is done here.
     */
    override fun findFirstTimestamp(user: User): Long? {
        val resources = (currencyAccrualRepository.load(
            TRANSACTION_SCHEMA
        ) as List<TransactionRecord>)
            .filter { it.userId == user.id }
            .map { it.timestamp }

        return resources.firstOrNull()
    }

    override fun saveResource(resource: TransactionRecord) {
        val currentUser = stateManager.getCurrentUser()
        // The current user is read before this check, but when tracking is unavailable nothing is
        // saved or logged.
        if (!stateManager.getCurrentProject().trackingAvailable) return
        // Overwrites the caller's record userId, so both the match below and any inserted row use
        // the current user.
        resource.userId = currentUser.id

        // A row matches only when all four of userId, type, source and name are equal; the first
        // match is taken.
        val storedResource = (currencyAccrualRepository.load(
            TRANSACTION_SCHEMA
        ) as List<TransactionRecord>)
            .find {
                it.userId == currentUser.id &&
                it.type == resource.type &&
                it.source == resource.source &&
                it.name == resource.name
            }

        if (storedResource != null) {
            val storedAmount = storedResource.amount
            // The sum stays inside the Int range even though amounts are Long: a positive stored
            // amount is capped at Int.MAX_VALUE, a zero or negative one is floored at
            // Int.MIN_VALUE. Example: stored 2,147,483,000 plus 1,000 exceeds the 647 of headroom,
            // so the row becomes 2,147,483,647 and a warning is logged.
            if (storedAmount > 0) {
                if (resource.amount <= Int.MAX_VALUE - storedAmount) {
                    storedResource.amount = storedAmount + resource.amount
                } else {
                    storedResource.amount = Int.MAX_VALUE.toLong()
                    AppLogger.warning(
                        "CA resource: ${resource.name} is overflow",
                    )
                }
            } else {
                if (resource.amount >= Int.MIN_VALUE - storedAmount) {
                    storedResource.amount = storedAmount + resource.amount
                } else {
                    storedResource.amount = Int.MIN_VALUE.toLong()
                    AppLogger.warning(
                        "CA resource: ${resource.name} is overflow",
                    )
                }
            }
            // The merged row is written back by its _id, so it must keep the id it was loaded
            // with.
            currencyAccrualRepository.update(
                listOf(EventParam("_id", ColumnValue.LongValue(storedResource.id))),
                storedResource,
            )
            AppLogger.debug("Update CA resources: $storedResource")
        } else {
            // No matching row, so the record is inserted as a new row carrying the current user's
            // id.
            currencyAccrualRepository.save(resource)
            AppLogger.debug("Insert CA resources: $resource")
        }
    }

    override fun hasCurrentUserResources(): Boolean {
        val currentUser = stateManager.getCurrentUser()
        val resources = currencyAccrualRepository.load(
            TRANSACTION_SCHEMA
        ) as List<TransactionRecord>

        // True when at least one stored record belongs to the current user.
        return resources.any { it.userId == currentUser.id }
    }

    override fun clearCurrentUserResources() {
        val currentUser = stateManager.getCurrentUser()
        // Removes the rows whose userId is the current user's id; clearUserResources and
        // clearUsersResources do the same for one or several given users.
        currencyAccrualRepository.deleteRows(
            tableName = "currencyAccrualResources",
            columnName = "userId",
            values = listOf(currentUser.id),
        )
    }

    override fun clearUserResources(user: User) {
        currencyAccrualRepository.deleteRows(
            tableName = "currencyAccrualResources",
            columnName = "userId",
            values = listOf(user.id)
        )
    }

    override fun clearUsersResources(users: List<User>) {
        val userIds = users.map(User::id)
        currencyAccrualRepository.deleteRows(
            tableName = "currencyAccrualResources",
            columnName = "userId",
            values = userIds
        )
    }

    override fun clearResources() {
        // Empties the whole repository, for every user.
        currencyAccrualRepository.clear()
    }

    private fun loadData(
        resourceOrigin: ResourceOrigin,
        amount: Long,
        targetUser: User?,
    ): Map<String, ParamMap> {
        // A null target means the current user.
        val currentUser = targetUser ?: stateManager.getCurrentUser()

        val resources = currencyAccrualRepository.load(TRANSACTION_SCHEMA) as List<TransactionRecord>

        // The amount cap is applied before the type filter, so it counts the user's records of
        // both origins: with amount 3 and records bought, earned, bought, bought, only two bought
        // records are used.
        val userResources =
            resources.filter { it.userId == currentUser.id }.take(amount.toInt())
                .filter { it.type == resourceOrigin }

        val resourcesMap = mutableMapOf<String, ParamMap>()

        // Groups amounts by source, then by name; a later record with the same source and name
        // replaces the earlier amount. Example: shop/gold 5 and shop/gems 2 give {shop: {gold: 5,
        // gems: 2}}.
        userResources.forEach {
            if (resourcesMap.containsKey(it.source)) {
                val existed = resourcesMap[it.source]?.values?.toMutableMap()
                // If the existing entry yields no values map, this record is dropped.
                if (existed != null) {
                    existed.put(it.name, it.amount)
                    resourcesMap[it.source] = ParamMap(existed)
                }
            } else {
                resourcesMap[it.source] = ParamMap(mapOf(it.name to it.amount))
            }
        }

        return resourcesMap.toMap()
    }

    companion object {
        /**
         * Columns requested on every load; the loaded rows are then cast to TransactionRecord.
         */
        private val TRANSACTION_SCHEMA = listOf(
            SelectParameter("_id", RealColumnType),
            SelectParameter("userId", RealColumnType),
            SelectParameter("type", RealColumnType),
            SelectParameter("name", NumericColumnType),
            SelectParameter("amount", RealColumnType),
            SelectParameter("source", NumericColumnType),
            SelectParameter("timestamp", RealColumnType),
        )
    }
}
