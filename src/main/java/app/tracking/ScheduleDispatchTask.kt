package app.tracking

import dispatch.Dispatcher

class ScheduleDispatchTask(private val session: EventTracker) : () -> Unit {

    override fun invoke() {
        Dispatcher.post {
            // Both conditions are read when the posted block runs, not when it is scheduled.
            if (session.settings.isTrackingEnabled() && session.sessionState.isActive()) {
                session.activityTracker.reset()
                session.activityTracker.start()
            }
        }
    }
}
