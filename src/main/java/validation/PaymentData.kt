package validation

/**
 * A checked real-currency payment.
 */
data class PaymentData(
    val orderId: String,
    val price: Double,
    val productId: String,
    val currencyCode: String
)
