/*
 * Holds optional, mutable user attributes as a BackendUserData subtype, where null means a value
 * is unset. toString prints only the non-null fields, each on its own tab-indented "name: value"
 * line in declaration order. Equality and hashCode still come from the data class and cover every
 * field, including null ones.
 */
package analytics.backend

data class UserData(
    var created: Long? = null,
    var isNewUser: Boolean? = null,
    var firstVersion: String? = null,
    var payingCapacity: Long? = null,
    var paymentsCount: Long? = null,
    var paymentsSum: Double? = null,
    var subscriptionPaymentsCount: Long? = null,
    var subscriptionPaymentsSum: Double? = null,
    var subscriptionStatus: Long? = null,
    var channel: Long? = null,
    var campaign: Long? = null
) : BackendUserData() {

    override fun toString(): String {
        val str = StringBuffer()
        if (created != null) {
            str.append("\tcreated: $created\n")
        }
        if (isNewUser != null) {
            str.append("\tisNewUser: $isNewUser\n")
        }
        if (firstVersion != null) {
            str.append("\tfirstVersion: $firstVersion\n")
        }
        if (payingCapacity != null) {
            str.append("\tpayingCapacity: $payingCapacity\n")
        }
        if (paymentsCount != null) {
            str.append("\tpaymentsCount: $paymentsCount\n")
        }
        if (paymentsSum != null) {
            str.append("\tpaymentsSum: $paymentsSum\n")
        }
        if (subscriptionPaymentsCount != null) {
            str.append("\tsubscriptionPaymentsCount: $subscriptionPaymentsCount\n")
        }
        if (subscriptionPaymentsSum != null) {
            str.append("\tsubscriptionPaymentsSum: $subscriptionPaymentsSum\n")
        }
        if (subscriptionStatus != null) {
            str.append("\tsubscriptionStatus: $subscriptionStatus\n")
        }
        if (channel != null) {
            str.append("\tchannel: $channel\n")
        }
        if (campaign != null) {
            str.append("\tcampaign: $campaign\n")
        }
        // ifEmpty swaps in the fallback text only when no field was appended; with only created =
        // 5 set, the result is a tab, "created: 5" and a newline.
        return str.ifEmpty { "Empty failed" }.toString()
    }
}
