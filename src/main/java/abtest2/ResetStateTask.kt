/*
 * Runs the same two steps as ResetStateAction: null report, then null event.
 */
package abtest2

internal class ResetStateTask(private val controller: ABTestLogic): () -> Unit {
    override fun invoke() {
        controller.sendReport(null)
        controller.onEventReceived(null)
    }
}
