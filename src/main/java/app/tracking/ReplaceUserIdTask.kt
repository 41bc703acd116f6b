/*
 * Runs one user-id replacement: when a listener is present, it validates both ids and passes the
 * validated from and to ids to the sink. A null result reports invalid arguments instead, and no
 * exclusion check is made.
 */
package app.tracking

import validation.EventFactory

class ReplaceUserIdTask(
    private val bridge: SdkFacade,
    private val oldUserId: String,
    private val newUserId: String
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("replaceUserId")
            return
        }
        val result: EventFactory.ReplaceUserIdResult? = EventFactory.validateReplaceUserId("replaceUserId", oldUserId, newUserId)
        if (result != null) {
            sink.replaceUserId(result.fromUserId(), result.toUserId())
        } else {
            EventFactory.reportInvalidArguments("replaceUserId")
        }
    }
}
