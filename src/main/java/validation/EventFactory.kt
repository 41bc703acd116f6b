/*
 * Checks the arguments of each public analytics call and turns accepted ones into small result
 * objects, or gives null. Each method runs ArgumentValidator checks in a fixed order and stops at
 * the first refusal, so arguments after a bad one are neither checked nor logged. Resource maps go
 * through checkResources, which can demand a non-empty map before checking every name. A few
 * methods pass their argument through unchanged.
 */
package validation

import app.analytics.ActionResult
import app.analytics.ProgressionEventData
import app.analytics.SdkConfiguration
import app.analytics.UtmParameter
import app.logging.DevToDevLogger
import events.ParamMap

/**
 * Checks the arguments of each public call before it reaches the tracker. A refused argument is
 * logged by ArgumentValidator and the check gives null.
 */
object EventFactory {
    /**
     * Upper bound of the level range passed to checkNumberInRange, one below Int.MAX_VALUE; levels
     * are widened to Long before the comparison.
     */
    private const val MAX_LEVEL = 2147483646L

    /**
     * Accepted custom event: the name and the same parameter map that was checked, stored as
     * given.
     */
    class EventResult(private val name: String, private val params: Map<String, Any>) {
        fun eventName() = name
        fun parameters() = params
    }

    /**
     * Currency accrual that passed the checks; the amount is checked but not kept here.
     */
    class CurrencyAccrualData(val name: String, val source: String)

    /**
     * Finished progression: the event name plus the action result whose spent and earned maps were
     * checked.
     */
    class ProgressionResultData(private val name: String, private val data: ActionResult) {
        fun name() = name
        fun data() = data
    }

    /**
     * Both user ids of a replace call, each checked to be non-empty.
     */
    class ReplaceUserIdResult(private val from: String, private val to: String) {
        fun fromUserId() = from
        fun toUserId() = to
    }

    /**
     * Virtual currency purchase that passed the checks; as with CurrencyAccrualData, the amount is
     * checked but not kept.
     */
    class VirtualCurrencyPaymentData(private val id: String, private val type: String, private val resources: ParamMap) {
        fun purchaseId() = id
        fun purchaseType() = type
        fun resources() = resources
    }

    /**
     * Logs an error made of ArgumentValidator's method prefix and a fixed text; it checks nothing
     * itself.
     */
    fun reportInvalidArguments(method: String) {
        DevToDevLogger.error(ArgumentValidator.formatMethodError(method) + "the arguments are not valid!")
    }

    /**
     * The key is checked after trimming, so a key of only spaces is refused, but the untrimmed key
     * is what comes back.
     */
    fun validateAppKey(appKey: String): String? =
        if (ArgumentValidator.checkStringNotEmpty("Initialize", "The appKey argument", appKey.trim())) appKey else null

    /**
     * Gives a copy whose current level is dropped when it is out of range.
     */
    fun validateConfiguration(configuration: SdkConfiguration): SdkConfiguration {
        val checked = configuration.copy()
        val level = checked.currentLevel
        // A null level is left alone; a level outside 1..MAX_LEVEL is logged and cleared, so 0
        // becomes null while the other settings stay as given.
        if (level != null && !ArgumentValidator.checkNumberInRange("Initialize", "The currentLevel argument value", level.toLong(), 1L, MAX_LEVEL)) {
            checked.currentLevel = null
        }
        return checked
    }

    /**
     * The unit id and placement are not checked and may be null; only the network and the revenue
     * can cause a refusal.
     */
    fun createAdImpressionData(network: String, revenue: Double, adUnitId: String?, adPlacement: String?): AdImpressionData? {
        if (!ArgumentValidator.checkStringNotEmpty("adImpression", "The network argument", network)) return null
        // Revenue must lie between 0 and Double.MAX_VALUE.
        if (!ArgumentValidator.checkNumberInRange("adImpression", "The revenue argument value", revenue, 0.0, Double.MAX_VALUE)) return null
        return AdImpressionData(network, revenue, adUnitId, adPlacement)
    }

    /**
     * The two names are checked before the amount, so for an empty name with amount 0 only the
     * name is reported.
     */
    fun createCurrencyAccrualData(name: String, amount: Long, source: String): CurrencyAccrualData? {
        if (!ArgumentValidator.checkStringNotEmpty("currencyAccrual", "The currencyName argument", name)) return null
        if (!ArgumentValidator.checkStringNotEmpty("currencyAccrual", "The source argument", source)) return null
        if (!ArgumentValidator.checkNumberInRange("currencyAccrual", "The currencyAmount argument value", amount, 1L, Int.MAX_VALUE.toLong())) return null
        return CurrencyAccrualData(name, source)
    }

    /**
     * Current balances must be a non-empty map with non-empty resource names; the same map object
     * is returned.
     */
    fun validateBalances(balances: ParamMap): ParamMap? =
        if (checkResources("currentBalance", balances.values, false)) balances else null

    /**
     * Stops at the first empty key or unsupported value, so only that parameter is logged; an
     * empty parameter map is accepted.
     */
    fun validateCustomEvent(eventName: String, parameters: Map<String, Any>): EventResult? {
        if (!ArgumentValidator.checkStringNotEmpty("customEvent", "The eventName argument", eventName)) return null
        for ((key, value) in parameters) {
            if (!ArgumentValidator.checkStringNotEmpty("customEvent", "The parameter key", key)) return null
            if (!ArgumentValidator.checkSupportedType("customEvent", "The parameter [$key]", value)) return null
        }
        return EventResult(eventName, parameters)
    }

    /**
     * Only the name is checked; the progression data passes as given.
     */
    fun validateStartProgression(eventName: String, data: ProgressionEventData): ProgressionEventData? {
        if (!ArgumentValidator.checkStringNotEmpty("startProgressionEvent", "The eventName argument", eventName)) return null
        return data
    }

    /**
     * Spent and earned maps may be empty here, but every resource name in them must be non-empty;
     * spent is checked first.
     */
    fun validateFinishProgression(eventName: String, data: ActionResult): ProgressionResultData? {
        if (!ArgumentValidator.checkStringNotEmpty("finishProgressionEvent", "The eventName argument", eventName)) return null
        if (!checkResources("finishProgressionEvent", data.spent, true) || !checkResources("finishProgressionEvent", data.earned, true)) return null
        return ProgressionResultData(eventName, data)
    }

    /**
     * Unlike validateBalances, an empty balance map is accepted on level up; the level must lie
     * between 1 and MAX_LEVEL.
     */
    fun validateLevelUp(level: Int, balances: ParamMap): ParamMap? {
        if (!ArgumentValidator.checkNumberInRange("levelUp", "The level argument value", level.toLong(), 1L, MAX_LEVEL)) return null
        return if (checkResources("levelUp", balances.values, true)) balances else null
    }

    /**
     * The receipt is checked under the orderId label and stored as the order id; checks run
     * receipt, product, price, then currency against a length of 3.
     */
    fun validatePayment(method: String, productId: String, price: Double, currency: String, receipt: String): PaymentData? {
        if (!ArgumentValidator.checkStringNotEmpty(method, "The orderId argument", receipt)) return null
        if (!ArgumentValidator.checkStringNotEmpty(method, "The productId argument", productId)) return null
        if (!ArgumentValidator.checkNumberInRange(method, "The price argument value", price, 0.0, Double.MAX_VALUE)) return null
        if (!ArgumentValidator.checkStringLength(method, "The currencyCode argument", currency, 3)) return null
        return PaymentData(receipt, price, productId, currency)
    }

    fun validateReferrer(utmData: Map<UtmParameter, String>): Map<UtmParameter, String>? {
        if (utmData.isEmpty()) {
            // An empty map gets a warning rather than an error, yet still yields null.
            DevToDevLogger.warning(ArgumentValidator.formatMethodError("referrer") + "\n\tThe utmData argument is empty!")
            return null
        }
        return utmData
    }

    fun validateReplaceUserId(method: String, fromUserId: String, toUserId: String): ReplaceUserIdResult? {
        if (!ArgumentValidator.checkStringNotEmpty(method, "The fromUserId argument", fromUserId)) return null
        if (!ArgumentValidator.checkStringNotEmpty(method, "The toUserId argument", toUserId)) return null
        return ReplaceUserIdResult(fromUserId, toUserId)
    }

    /**
     * An empty id is allowed: it switches back to the device's default user.
     */
    fun validateUserId(method: String, userId: String): String? = userId

    /**
     * Any step value is accepted and returned unchanged.
     */
    fun validateTutorial(step: Int): Int? = step

    /**
     * Purchase id and type come first, then the amount in 1..Int.MAX_VALUE, then a resource map
     * that must not be empty.
     */
    fun validateVirtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Long, resources: ParamMap): VirtualCurrencyPaymentData? {
        if (!ArgumentValidator.checkStringNotEmpty("virtualCurrencyPayment", "The purchaseId argument", purchaseId)) return null
        if (!ArgumentValidator.checkStringNotEmpty("virtualCurrencyPayment", "The purchaseType argument", purchaseType)) return null
        if (!ArgumentValidator.checkNumberInRange("virtualCurrencyPayment", "The purchaseAmount argument value", amount, 1L, Int.MAX_VALUE.toLong())) return null
        if (!checkResources("virtualCurrencyPayment", resources.values, false)) return null
        return VirtualCurrencyPaymentData(purchaseId, purchaseType, resources)
    }

    /**
     * Resource names must not be empty; an empty map passes only when allowed.
     */
    private fun checkResources(method: String, resources: Map<String, Long>, emptyAllowed: Boolean): Boolean {
        // all stops at the first empty name, so only that one is logged.
        if (!emptyAllowed && !ArgumentValidator.checkMapNotEmpty(method, "The resources argument", resources)) return false
        return resources.keys.all { ArgumentValidator.checkStringNotEmpty(method, "The resource name", it) }
    }
}
