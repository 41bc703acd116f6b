/*
 * Runs one referrer event: when a listener is present, it validates the UTM map through
 * EventFactory and forwards the validated map, not the original one, unless the "rf" exclusion
 * applies.
 */
package app.tracking

import app.analytics.UtmParameter
import validation.ArgumentValidator
import validation.EventFactory

class ReferrerTask(
    private val bridge: SdkFacade,
    private val referrers: Map<UtmParameter, String>
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("referrer")
            return
        }
        val data: Map<UtmParameter, String>? = EventFactory.validateReferrer(referrers)
        if (data != null && !ArgumentValidator.isEventExcluded("rf", null)) {
            sink.referrer(data)
        }
    }
}
