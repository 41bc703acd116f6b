package app.tasks

import app.accrual.ReportSender
import app.reports.ReportRecord

/**
 * Posted after the server accepted a report: the report is deleted, so it is sent once.
 */
internal class ReportSentCallback(private val sender: ReportSender, private val report: ReportRecord) : () -> Unit {
    override fun invoke() {
        sender.deleteReport(report)
    }
}
