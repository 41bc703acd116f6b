/*
 * Runs one start-progression event: when a listener is present, it validates a copy of the
 * progression data and forwards the returned data unless the "pe" exclusion applies to the
 * progression name.
 */
package app.tracking

import app.analytics.ProgressionEventData
import validation.ArgumentValidator
import validation.EventFactory

class StartProgressionTask(
    private val bridge: SdkFacade,
    private val progressionData: ProgressionEventData,
    private val progressionName: String
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("startProgressionEvent")
            return
        }
        val dataCopy = progressionData.copy()
        val result: ProgressionEventData? = EventFactory.validateStartProgression(progressionName, dataCopy)
        if (result != null && !ArgumentValidator.isEventExcluded("pe", progressionName)) {
            // Unlike the finish task, the name sent here is the constructor's progressionName, not
            // one taken from the result.
            sink.startProgressionEvent(progressionName, result)
        }
    }
}
