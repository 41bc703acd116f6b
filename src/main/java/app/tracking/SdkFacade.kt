/*
 * Acts as the public entry point for tracking calls: each send method and replaceUserId hands a
 * task or block to Dispatcher.post, so validation and delivery happen when that work runs, not at
 * the call. The listener is the shared state that sendVirtualCurrencyPayment and tasks such as
 * LevelUpTask read at run time; while it is null, they log a not-initialized error and drop the
 * event. BridgeListener maps foreground and background events to startSession and stopSession on
 * the current listener.
 */
package app.tracking

import app.analytics.ActionResult
import app.analytics.CustomEventParameters
import app.analytics.ProgressionEventData
import app.analytics.ResourceOrigin
import app.analytics.UtmParameter
import app.payment.PaymentType
import lifecycle.LifecycleListener
import dispatch.Dispatcher
import app.logging.DevToDevLogger as SdkLogger
import events.ParamMap
import validation.ArgumentValidator
import validation.EventFactory

class SdkFacade {
    /**
     * Stays null until it is set from outside; posted work reads it only when it runs, so setting
     * it late still affects work that was already posted.
     */
    var listener: EventSink? = null
    /**
     * Built with this facade, so lifecycle callbacks reach whatever listener is current at the
     * time they run.
     */
    val callbacks: BridgeListener = BridgeListener(this)

    /**
     * Shared error path for work that finds the listener null; method names the public call in the
     * logged message.
     */
    fun logNotInitialized(method: String) {
        SdkLogger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    fun sendVirtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Int, resources: Map<String, Int>) {
        Dispatcher.post {
            val sink = this.listener
            if (sink == null) {
                logNotInitialized("virtualCurrencyPayment")
            } else {
                // Widens each resource count from Int to Long because ParamMap is built over Long
                // values; for example, {"gold": 5} becomes {"gold": 5L}.
                val converted = mutableMapOf<String, Long>()
                for ((key, value) in resources) {
                    converted[key] = value.toLong()
                }
                // The amount is widened once and reused: the sink receives this vcAmount, not an
                // amount taken from the validated event.
                val vcAmount = amount.toLong()
                val event = EventFactory.validateVirtualCurrencyPayment(purchaseId, purchaseType, vcAmount, ParamMap(converted.toMap()))
                // Exclusion here is checked under "vp" against the purchaseId.
                if (event != null && !ArgumentValidator.isEventExcluded("vp", purchaseId)) {
                    sink.virtualCurrencyPayment(event.purchaseId(), event.purchaseType(), vcAmount, event.resources())
                }
            }
        }
    }

    fun sendAdImpression(network: String, revenue: Double, adUnitId: String?, adPlacement: String?) =
        Dispatcher.post(AdImpressionAction(this, network, revenue, adUnitId, adPlacement))

    fun sendCurrencyAccrual(currencyName: String, currencyAmount: Int, source: String, accrualType: ResourceOrigin) =
        Dispatcher.post(CurrencyAccrualAction(this, currencyName, currencyAmount, source, accrualType))

    fun sendCurrentBalance(balance: Map<String, Long>) = Dispatcher.post(CurrentBalanceAction(this, balance))

    fun sendCustomEvent(eventName: String, parameters: CustomEventParameters) =
        Dispatcher.post(CustomEventTask(this, eventName, parameters))

    fun sendProgressionStart(eventName: String, parameters: ProgressionEventData) =
        Dispatcher.post(StartProgressionTask(this, parameters, eventName))

    fun sendProgressionFinish(eventName: String, parameters: ActionResult) =
        Dispatcher.post(FinishProgressionTask(this, parameters, eventName))

    /**
     * The default empty map lets callers send a level-up with no resources.
     */
    fun sendLevelUp(level: Int, resources: Map<String, Long> = emptyMap()) =
        Dispatcher.post(LevelUpTask(this, level, resources))

    /**
     * The order id goes in as the task's receipt.
     */
    fun sendPayment(type: PaymentType, orderId: String, price: Double, productId: String, currencyCode: String) =
        Dispatcher.post(PaymentTask(this, type, productId, price, currencyCode, orderId))

    fun sendUtmData(utmData: Map<UtmParameter, String>) = Dispatcher.post(ReferrerTask(this, utmData))

    fun replaceUserId(fromUserId: String, toUserId: String) =
        Dispatcher.post(ReplaceUserIdTask(this, fromUserId, toUserId))

    fun sendTutorialStageStart(step: Int) = Dispatcher.post(TutorialTask(this, step))

    fun sendSetCurrentLevel(level: Int) = Dispatcher.post(SetCurrentLevelTask(this, level))

    fun sendSetUserIdOrAppsIdData(userId: String) = Dispatcher.post(SetUserIdTask(this, userId))

    /**
     * Each callback goes through Dispatcher.post and reads the listener inside the posted block,
     * so nothing happens if the listener is null at that moment.
     */
    class BridgeListener(private val bridge: SdkFacade) : LifecycleListener {
        override fun onForeground() {
            Dispatcher.post { bridge.listener?.startSession() }
        }
        override fun onBackground() {
            Dispatcher.post { bridge.listener?.stopSession() }
        }
    }
}
