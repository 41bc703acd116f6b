/*
 * Runs one finish-progression event: when a listener is present, it validates a copy of the
 * progression data through EventFactory and forwards the result unless the "pe" exclusion applies
 * to the progression name.
 */
package app.tracking

import app.analytics.ActionResult
import validation.ArgumentValidator
import validation.EventFactory

class FinishProgressionTask(
    private val bridge: SdkFacade,
    private val progressionData: ActionResult,
    private val progressionName: String
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("finishProgressionEvent")
            return
        }
        val dataCopy = progressionData.copy()
        val result = EventFactory.validateFinishProgression(progressionName, dataCopy)
        if (result != null && !ArgumentValidator.isEventExcluded("pe", progressionName)) {
            // The name sent comes from the validated result, not from the progressionName passed
            // to the constructor.
            sink.finishProgressionEvent(result.name(), result.data())
        }
    }
}
