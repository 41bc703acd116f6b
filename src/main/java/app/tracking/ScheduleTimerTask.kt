package app.tracking

import dispatch.Dispatcher
import model.TimeValue
import validation.ArgumentValidator

internal class ScheduleTimerTask(private val session: EventTracker) : () -> Unit {

    override fun invoke() {
        Dispatcher.post {
            // Nothing is sent when "al" is excluded or durationMillis is null. Otherwise the time is
            // converted with toLong.
            val isExcluded: Boolean = ArgumentValidator.isEventExcluded("al", null)
            if (!isExcluded) {
                val duration = session.sessionState.durationMillis
                if (duration != null) {
                    val timeValue = TimeValue(duration.toLong())
                    session.eventFlusher.track(timeValue)
                }
            }
        }
    }
}
