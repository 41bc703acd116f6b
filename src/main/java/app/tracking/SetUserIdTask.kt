/*
 * Runs a set-user-id call: when a listener is present, it sends the validated id, not the raw
 * argument, to the sink. A null result reports invalid arguments, and no exclusion check is made.
 */
package app.tracking

import validation.EventFactory

class SetUserIdTask(
    private val bridge: SdkFacade,
    private val userId: String
) : () -> Unit {

    override fun invoke() {
        val sink: EventSink? = bridge.listener
        if (sink == null) {
            bridge.logNotInitialized("SetUserId")
        } else {
            val uid = EventFactory.validateUserId("SetUserId", userId)
            if (uid != null) {
                sink.setUserId(uid)
            } else {
                EventFactory.reportInvalidArguments("SetUserId")
            }
        }
    }
}
