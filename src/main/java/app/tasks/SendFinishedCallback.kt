package app.tasks

import app.accrual.ReportSender

/**
 * Posted when a round has sent all its reports: a later round can start.
 */
internal class SendFinishedCallback(private val sender: ReportSender) : () -> Unit {
    override fun invoke() {
        sender.finishSending()
    }
}
