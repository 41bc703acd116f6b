/*
 * Runs one tutorial-stage event: when a listener is present, it validates the step through
 * EventFactory and sends the validated step unless the "tr" exclusion applies to it.
 */
package app.tracking

import validation.ArgumentValidator
import validation.EventFactory

class TutorialTask(
    private val bridge: SdkFacade,
    private val tutorialStep: Int
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("tutorial")
            return
        }
        val step: Int? = EventFactory.validateTutorial(tutorialStep)
        if (step != null) {
            val value = step.toInt()
            // The validated step value itself, not a name, is passed to the exclusion check.
            val excluded = ArgumentValidator.isEventExcluded("tr", value)
            if (!excluded) {
                sink.tutorial(value)
            }
        }
    }
}
