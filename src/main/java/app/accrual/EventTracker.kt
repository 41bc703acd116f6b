/*
 * Saves custom events as UserEvent rows for the current or a given user, reports each saved event
 * to the AbTestModule, and invokes a registered callback once that user's stored event count
 * reaches the project's countForRequest. Both tracking paths share createEvent, which skips saving
 * when tracking is disabled or all events are excluded. clearEvents empties the repository, while
 * clearUserEvents deletes only the given users' rows by _id.
 */
package app.accrual

import account.AbTestModule
import account.UserManager
import app.model.UserEvent
import app.storage.EventParam
import app.storage.EventRepository
import app.logging.DevToDevLogger as AppLogger
import events.Event
import analytics.storage.ColumnValue
import analytics.storage.ComparisonOperator
import app.model.User
import validation.ArgumentValidator

internal class EventTracker(
    private val stateManager: UserManager,
    private val eventController: AbTestModule,
    private val eventRepository: EventRepository,
) : EventTracking {

    private var onLimitReached: (() -> Unit)? = null

    /**
     * Read by createEvent on each tracked event; stays null until setOnLimitReached is called.
     */
    val limitReachedCallback: (() -> Unit)?
        get() = onLimitReached

    override fun setOnLimitReached(callback: (() -> Unit)?) {
        onLimitReached = callback
    }

    override fun clearEvents() {
        eventRepository.clear()
    }

    override fun clearUserEvents(users: List<User>) {
        val userIds = users.map(User::id)

        // Loads every stored event and filters by user id in memory.
        val events = (eventRepository
            .load(UserEvent.columns) as List<UserEvent>)
            .filter { userIds.contains(it.userId) }

        val updateData = events.map {
            EventParam(
                "_id",
                ColumnValue.LongValue(it.id),
            )
        }

        // No matching events, so the batch delete is skipped.
        if (updateData.isEmpty()) return

        // Deletes the matched rows by their _id values, using the JEST_ONE operator.
        eventRepository.deleteBatch(
            events,
            updateData,
            ComparisonOperator.JEST_ONE,
        )
    }

    override fun track(event: Event) = createEvent(event, stateManager.getCurrentUser())

    override fun trackForUser(event: Event, forUser: User) = createEvent(event, forUser)

    private fun createEvent(customEvent: Event, user: User) {
        val currentProject = stateManager.getCurrentProject()
        if (!currentProject.trackingAvailable) {
            AppLogger.debug(
                "Event [${customEvent.code}] not created. Tracking is Disabled",
            )
            return
        }

        // When the configuration excludes all events, the return inside also leaves createEvent
        // without saving or logging anything.
        ArgumentValidator.isAllEventsExcluded(
            currentProject.configuration.exclude?.all,
        ).also {
            if (it) return
        }

        val event = UserEvent(
            code = customEvent.code,
            eventJson = customEvent.toJson(),
            userId = user.id,
        )

        eventRepository.save(event)
        AppLogger.info("Create a new event: $customEvent")

        // Reported only after the event has been saved.
        eventController.reportEvent(event)

        val limit = currentProject.configuration.countForRequest

        // Counts only this user's stored events. Example: with countForRequest 10, the callback
        // fires on the tenth stored event and again on every later one while the count stays at or
        // above 10.
        val events = ArrayList(eventRepository.load(UserEvent.columns) as List<UserEvent>)
            .filter { it.userId == user.id }

        if (events.size >= limit) limitReachedCallback?.invoke()
    }
}
