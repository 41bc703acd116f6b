/*
 * Runs one level-up event: when a listener is present, it wraps the resource map in a ParamMap,
 * validates it together with the level, and forwards the validated event unless the "lu" exclusion
 * applies.
 */
package app.tracking

import events.ParamMap
import validation.ArgumentValidator
import validation.EventFactory

class LevelUpTask(
    private val bridge: SdkFacade,
    private val level: Int,
    private val resources: Map<String, Long>
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("levelUp")
            return
        }
        val event = EventFactory.validateLevelUp(level, ParamMap(resources))
        // No event name is given here, so only the "lu" key reaches the exclusion check.
        val excluded: Boolean = ArgumentValidator.isEventExcluded("lu", null)
        if (!excluded && event != null) {
            sink.levelUp(level, event)
        }
    }
}
