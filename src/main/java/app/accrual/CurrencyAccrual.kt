/*
 * Contract for per-user currency accrual records: bought or earned totals grouped by string key, a
 * user's first timestamp, saving a record, and clearing records for the current user, given users
 * or everyone.
 */
package app.accrual

import app.model.User
import app.wallet.TransactionRecord
import events.ParamMap

interface CurrencyAccrual {

    fun fetchBought(amount: Long, user: User?) : Map<String, ParamMap>?

    fun fetchEarned(amount: Long, user: User?) : Map<String, ParamMap>?

    fun hasCurrentUserResources() : Boolean

    fun findFirstTimestamp(user: User) : Long?

    fun saveResource(resource: TransactionRecord)

    fun clearCurrentUserResources()

    fun clearUserResources(user: User)

    fun clearUsersResources(users: List<User>)

    fun clearResources()
}
