package broadcast

import app.api.TrackerInterface
import app.logging.DevToDevLogger

/**
 * Holds the tracker once initialize has wired it. isReady is set last, just before start.
 */
class BroadcastHolder {
    internal var logicBroadcaster: TrackerInterface? = null
    var isReady: Boolean = false

    /**
     * The last time reported by the tracker's sync manager, or null before the first report.
     */
    var time: Long? = null
        internal set

    fun start() {
        DevToDevLogger.info("The SDK is initialized and ready")
    }
}
