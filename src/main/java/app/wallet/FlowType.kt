/*
 * Kinds of currency flow, each with a fixed Long code used when stored.
 */
package app.wallet

enum class FlowType(val value: Long) {
    Earned(0),
    Bought(1),
    Spent(2),
}
