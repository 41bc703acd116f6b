/*
 * Runs a set-current-level call: when a listener is present, it range-checks the level and passes
 * it to the sink, or reports invalid arguments if the check fails.
 */
package app.tracking

import validation.ArgumentValidator
import validation.EventFactory

class SetCurrentLevelTask(
    private val bridge: SdkFacade,
    private val level: Int
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("setCurrentLevel")
            return
        }
        // The level is widened to Long for the check against the bounds 1 and 2147483646.
        val rangeOk = ArgumentValidator.checkNumberInRange("SetCurrentLevel", "The level argument value", level.toLong(), 1L, 2147483646L)
        if (rangeOk) {
            sink.setCurrentLevel(level)
        } else {
            EventFactory.reportInvalidArguments("SetCurrentLevel")
        }
    }
}
