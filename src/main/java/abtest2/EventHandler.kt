/*
 * Passes each received UserEvent unchanged to the controller's onEventReceived.
 */
package abtest2

import app.model.UserEvent

internal class EventHandler(private val controller: ABTestLogic): ((UserEvent) -> Unit) {
    override fun invoke(eventObject: UserEvent) {
        controller.onEventReceived(eventObject)
    }
}
