package app.tracking

import dispatch.Dispatcher
import model.TimeValue
import validation.ArgumentValidator

class ScheduleTimerTask(private val session: EventTracker) : () -> Unit {

    override fun invoke() {
        Dispatcher.post {
            // Nothing is added when "al" is excluded or elapsedTime is null. Otherwise the time is
            // converted with toLong.
            val isExcluded: Boolean = ArgumentValidator.isEventExcluded("al", null)
            if (!isExcluded) {
                val duration = session.sessionState.elapsedTime()
                if (duration != null) {
                    val timeValue = TimeValue(duration.toLong())
                    session.eventFlusher.add(timeValue)
                }
            }
        }
    }
}
