/*
 * Declares the operations of an A/B-test component: switching event reporting on and off, a report
 * callback, an event-based cutoff, and attaching experiment data to event lists.
 */
package account

import app.dalromex.ExperimentMarker
import app.model.UserEvent

internal interface AbTestModule {
    var reportCallback: ((UserEvent) -> Unit)?

    fun isEnabled(): Boolean

    fun setLastEventTime(eventObject: UserEvent)

    fun startReporting()

    fun setExperiments(experiments: ExperimentMarker?)

    fun attachExperiments(events: List<UserEvent>): List<UserEvent>

    fun stopReporting()

    fun reportEvent(eventObject: UserEvent)

    fun clearLastEventTime()
}
