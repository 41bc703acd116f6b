/*
 * Sends a null report, then a null event, to the controller.
 */
package abtest2

internal class ResetStateAction(private val controller: ABTestLogic): () -> Unit {
    override fun invoke() {
        controller.sendReport(null)
        controller.onEventReceived(null)
    }
}
