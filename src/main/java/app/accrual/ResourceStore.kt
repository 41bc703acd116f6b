package app.accrual

import app.model.User
import app.wallet.CurrencyRecord
import event.ParamMap

interface ResourceStore {

    fun addResource(resource: CurrencyRecord)

    /**
     * Balances are looked up by user id, and each getter may return null.
     */
    fun getSpentBalance(userId: Long): ParamMap?

    fun getEarnedBalance(userId: Long): ParamMap?

    fun getBoughtBalance(userId: Long): ParamMap?

    fun reset()

    fun clearResources()

    fun clearUserResources(userList: List<User>)
}
