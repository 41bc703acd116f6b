/*
 * Enumerates two payment kinds: real-currency payments and subscription payments.
 */
package app.payment

enum class PaymentType {
    RealCurrencyPayment,
    SubscriptionPayment
}
