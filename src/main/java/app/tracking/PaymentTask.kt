/*
 * Runs one payment event and picks its branch by the PaymentType ordinal. Ordinal 0 is validated
 * as RealCurrencyPayment and checked against the "rp" exclusion; ordinal 1 is validated as
 * SubscriptionPayment and checked against "sbs". The validated PaymentData and the original type
 * both go to the sink's payment method.
 */
package app.tracking

import app.payment.PaymentType
import validation.ArgumentValidator
import validation.EventFactory
import validation.PaymentData

class PaymentTask(
    private val bridge: SdkFacade,
    private val paymentType: PaymentType,
    private val productId: String,
    private val price: Double,
    private val currency: String,
    private val receipt: String
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            // For any ordinal other than 0 or 1, nothing is logged and the task just returns.
            when (paymentType.ordinal) {
                0 -> bridge.logNotInitialized("realCurrencyPayment")
                1 -> bridge.logNotInitialized("subscriptionPayment")
            }
            return
        }
        // Example: ordinal 1 with valid arguments passes validatePayment("SubscriptionPayment",
        // ...) and is sent unless "sbs" is excluded.
        when (paymentType.ordinal) {
            0 -> {
                val data: PaymentData? = EventFactory.validatePayment("RealCurrencyPayment", productId, price, currency, receipt)
                if (data != null && !ArgumentValidator.isEventExcluded("rp", null)) {
                    sink.payment(data, paymentType)
                }
            }
            1 -> {
                val data: PaymentData? = EventFactory.validatePayment("SubscriptionPayment", productId, price, currency, receipt)
                if (data != null && !ArgumentValidator.isEventExcluded("sbs", null)) {
                    sink.payment(data, paymentType)
                }
            }
        }
    }
}
