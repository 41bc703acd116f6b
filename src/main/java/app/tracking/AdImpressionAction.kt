/*
 * Deferred action that records one ad impression. When invoked it reads the facade's listener;
 * with no listener it logs a not-initialized message, otherwise it builds impression data from the
 * stored fields and forwards it.
 */
package app.tracking

import validation.ArgumentValidator
import validation.EventFactory

internal class AdImpressionAction(
    private val owner: SdkFacade,
    private val networkName: String,
    private val revenue: Double,
    private val adUnitId: String?,
    private val adPlacement: String?
) : () -> Unit {

    override fun invoke() {
        val listener = owner.listener

        if (listener == null) {
            owner.logNotInitialized("adImpression")
        } else {
            val adImpressionData = EventFactory.createAdImpressionData(
                networkName,
                revenue,
                adUnitId,
                adPlacement
            )

            // Both checks must pass: a null from createAdImpressionData, or an excluded "adrv"
            // event, skips the send silently with no log.
            val shouldSend = adImpressionData != null && !ArgumentValidator.isEventExcluded("adrv", null)

            if (shouldSend) {
                listener.recordAdImpression(adImpressionData)
            }
        }
    }
}
