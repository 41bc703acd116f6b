package app.accrual

import app.model.User
import events.Event

interface EventDispatcher {
    fun track(customEvent: Event)
    /**
     * Drops every stored report; clearAll packs the stored events and sends them.
     */
    fun deleteReports()
    fun deleteForUsers(userList: List<User>)
    /**
     * The completion callback is nullable and takes no arguments.
     */
    fun setOnCompleted(callback: (() -> Unit)?)
    fun clearAll()
}
