/*
 * Deferred action that records a currency accrual. With no listener it logs not-initialized;
 * otherwise it validates name, amount and source through EventFactory and forwards the validated
 * name and source with the same amount and the accrual type.
 */
package app.tracking

import app.analytics.ResourceOrigin
import validation.ArgumentValidator
import validation.EventFactory

internal class CurrencyAccrualAction(
    private val owner: SdkFacade,
    private val currencyName: String,
    private val amount: Int,
    private val source: String,
    private val accrualType: ResourceOrigin
) : () -> Unit {

    override fun invoke() {
        val listener = owner.listener

        if (listener == null) {
            owner.logNotInitialized("currencyAccrual")
        } else {
            // Widened once, so the validation call and the listener call both get the same Long
            // value.
            val amountLong = amount.toLong()
            val currencyAccrualData = EventFactory.createCurrencyAccrualData(currencyName, amountLong, source)
            // The exclusion check is keyed by this call's source, so "ca" can be excluded for some
            // sources only.
            val shouldTrack = currencyAccrualData != null && !ArgumentValidator.isEventExcluded("ca", source)

            if (shouldTrack) {
                listener.addCurrencyAccrual(
                    currencyAccrualData.name,
                    amountLong,
                    currencyAccrualData.source,
                    accrualType
                )
            }
        }
    }
}
