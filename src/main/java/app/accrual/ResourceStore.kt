package app.accrual

import app.model.User
import app.wallet.CurrencyRecord
import events.ParamMap

interface ResourceStore {

    fun insert(resource: CurrencyRecord)

    /**
     * Balances of the current user, read from at most amount records; each getter may return null.
     */
    fun getSpentBalance(amount: Long): ParamMap?

    fun getEarnedBalance(amount: Long): ParamMap?

    fun getBoughtBalance(amount: Long): ParamMap?

    fun clearAll()

    fun stop()

    fun deleteForUsers(userList: List<User>)
}
