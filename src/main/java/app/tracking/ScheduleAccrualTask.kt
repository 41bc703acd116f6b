/*
 * When invoked, posts work to Dispatcher that logs a currency accrual tick and then flushes the
 * tracker's pending balances.
 */
package app.tracking

import dispatch.Dispatcher
import app.logging.DevToDevLogger as SdkLogger

internal class ScheduleAccrualTask(private val session: EventTracker) : () -> Unit {

    override fun invoke() {
        Dispatcher.post {
            SdkLogger.debug("Currency accrual timer tick")
            session.flushPendingBalances()
        }
    }
}
