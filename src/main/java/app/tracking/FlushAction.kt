/*
 * Deferred action that flushes analytics and clears the event dispatcher.
 */
package app.tracking

internal class FlushAction(private val tracker: EventTracker) : () -> Unit {

    override fun invoke() {
        tracker.flush()
    }
}
