package abtest2

import app.model.User
import app.status.ResultCode

internal class UserSwitchHandler(private val controller: ABTestLogic): ((User) -> Unit) {
    override fun invoke(prevUser: User) {
        // The switch is ignored while there is no listener or the referral is not yet sent.
        if(controller.listener == null || !controller.deviceService.isReferralSent) {
            return
        }
        if (controller.listener != null) {
            controller.timerService.getFirstTimer().cancel()
            controller.stopped = false
            controller.suitableStorage.clearAll()
            controller.eventController.setExperiments(null)
            controller.eventController.reportCallback = null
            // The marker is cleared before the resets and startConfigTimer. If it is set again by
            // then, it is activated instead of calling start().
            controller.experimentStorage.setState(null)
            controller.suitableStorage.clearCache()
            controller.experimentStorage.reset()
            controller.experimentSyncService.removeExpiredExperiments()
            controller.startConfigTimer()
            val marker = controller.experimentStorage.getState()
            if (marker != null) {
                controller.activate(marker)
                return
            }
            // If the previous user is assigned, the experiment gate is reset and the listener gets
            // onStart and onChanged(Success) before start().
            if (controller.experimentStorage.containsUser(prevUser)) {
                controller.experimentGate.reset()
                controller.listener?.onStart()
                controller.listener?.onChanged(ResultCode.Success)
                controller.start()
            }
            else {
                controller.start()
            }
        }
    }
}
