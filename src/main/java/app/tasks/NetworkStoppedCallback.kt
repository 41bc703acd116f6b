package app.tasks

import app.accrual.ReportSender

/**
 * Posted when the server refused a report: the round ends and the unsent reports stay stored.
 */
internal class NetworkStoppedCallback(private val sender: ReportSender) : () -> Unit {
    override fun invoke() {
        sender.stopSending()
    }
}
