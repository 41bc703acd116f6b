package broadcast

import app.api.TrackerInterface
import app.logging.DevToDevLogger

/**
 * Holds the tracker once initialize has wired it. isReady is set last, just before start.
 */
class BroadcastHolder {
    internal var logicBroadcaster: TrackerInterface? = null
    var isReady: Boolean = false

    fun start() {
        DevToDevLogger.info("The SDK is initialized and ready")
    }
}
