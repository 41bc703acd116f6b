/*
 * Contract for recording events for the current or a given user, clearing them, and a limit
 * callback.
 */
package app.accrual

import app.model.User
import events.Event

interface EventTracking {
    fun setOnLimitReached(callback: (() -> Unit)?)

    fun track(event: Event)

    fun trackForUser(event: Event, forUser: User)

    fun clearEvents()

    fun clearUserEvents(users: List<User>)
}
