package app.tracking

import callback.ResultCallback
import dispatch.Dispatcher
import logging.SdkLogger
import model.ParamMap
import validation.ArgumentValidator
import validation.EventFactory

/**
 * Entry point for tracking calls. listener is read inside each dispatched block, so a call made
 * before a listener is set logs an error instead of sending.
 */
class SdkFacade {
    var listener: EventSink? = null
    val callbacks: BridgeListener = BridgeListener(this)

    fun logNotInitialized(method: String) {
        SdkLogger.error("In the $method method an error has occurred: The SDK is not initialized yet!", null)
    }

    /**
     * Each resource value and amount are widened to Long before validation. The event is dropped
     * when validation returns null or "vp" is excluded for purchaseId.
     */
    fun trackVirtualCurrencyPayment(purchaseId: String, purchaseType: String, amount: Int, resources: Map<String, Int>) {
        Dispatcher.post {
            val sink = this.listener
            if (sink == null) {
                logNotInitialized("virtualCurrencyPayment")
            } else {
                val converted = mutableMapOf<String, Long>()
                for ((key, value) in resources) {
                    converted[key] = value.toLong()
                }
                val vcAmount = amount.toLong()
                val event = EventFactory.validateVirtualCurrencyPayment(purchaseId, purchaseType, vcAmount, ParamMap(converted.toMap()))
                if (event != null && !ArgumentValidator.isEventExcluded("vp", purchaseId)) {
                    sink.virtualCurrencyPayment(event.purchaseId(), event.purchaseType(), vcAmount, event.resources())
                }
            }
        }
    }

    /**
     * Forwards results to whichever listener is set when the posted block runs, or to nobody.
     */
    class BridgeListener(private val bridge: SdkFacade) : ResultCallback {
        override fun onSuccess() {
            Dispatcher.post { bridge.listener?.onSuccess() }
        }
        override fun onFailure() {
            Dispatcher.post { bridge.listener?.onFailure() }
        }
    }
}
