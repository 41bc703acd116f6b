/*
 * Runs one custom event: it checks that SdkFacade has a listener, validates the name and
 * parameters through EventFactory, and forwards the validated result unless the "ce" exclusion
 * applies to the event name.
 */
package app.tracking

import app.analytics.CustomEventParameters
import validation.ArgumentValidator
import validation.EventFactory

class CustomEventTask(
    private val bridge: SdkFacade,
    private val eventName: String,
    private val eventData: CustomEventParameters
) : () -> Unit {

    override fun invoke() {
        // The listener is read when the task runs, not when it is built, so a listener set after
        // posting is still used.
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("customEvent")
            return
        }
        val result: EventFactory.EventResult? = EventFactory.validateCustomEvent(eventName, eventData.parameters)
        if (result != null && !ArgumentValidator.isEventExcluded("ce", eventName)) {
            sink.customEvent(result.eventName(), result.parameters())
        }
    }
}
