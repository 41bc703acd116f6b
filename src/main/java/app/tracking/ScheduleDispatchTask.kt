/*
 * When invoked, posts work that restarts the activity tracker by calling cancel then start, but
 * only while settings are enabled and the session is active.
 */
package app.tracking

import dispatch.Dispatcher

internal class ScheduleDispatchTask(private val session: EventTracker) : () -> Unit {

    override fun invoke() {
        Dispatcher.post {
            if (session.settings.isEnabled() && session.sessionState.isActive) {
                session.activityTracker.cancel()
                session.activityTracker.start()
            }
        }
    }
}
