/*
 * Deferred action that records current balances. The map is wrapped in ParamMap and validated, and
 * the listener gets the result only when a listener exists, "cb" is not excluded and validation
 * returned non-null.
 */
package app.tracking

import events.ParamMap
import validation.ArgumentValidator
import validation.EventFactory

internal class CurrentBalanceAction(
    private val owner: SdkFacade,
    private val balances: Map<String, Long>
) : () -> Unit {

    override fun invoke() {
        val listener = owner.listener

        if (listener == null) {
            owner.logNotInitialized("currentBalance")
        } else {
            val currentBalances = EventFactory.validateBalances(ParamMap(balances))
            val shouldTrack = !ArgumentValidator.isEventExcluded("cb", null) && currentBalances != null

            if (shouldTrack) {
                listener.recordCurrentBalance(currentBalances)
            }
        }
    }
}
