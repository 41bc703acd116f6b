package app.accrual

import app.model.User
import event.Event

interface EventDispatcher {
    fun send(customEvent: Event)
    fun flush()
    fun clearUserEvents(userList: List<User>)
    /**
     * The completion callback is nullable and takes no arguments.
     */
    fun setOnCompleted(callback: (() -> Unit)?)
    fun clear()
}
