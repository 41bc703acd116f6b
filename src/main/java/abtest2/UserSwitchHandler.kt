package abtest2

import app.model.User
import app.status.ResultCode

class UserSwitchHandler(private val controller: ABTestLogic): ((User) -> Unit) {
    override fun invoke(prevUser: User) {
        // The switch is ignored while there is no listener or the device is not ready.
        if(controller.listener == null || !controller.deviceService.isReady) {
            return
        }
        if (controller.listener != null) {
            controller.timerService.stopwatch.reset()
            controller.stopped = false
            controller.suitableStorage.clear()
            controller.eventController.setUser(null)
            controller.eventController.setProject(null)
            // The marker is cleared before the resets and startConfigTimer. If it is set again by
            // then, it is activated instead of calling start().
            controller.experimentStorage.activeMarker = null
            controller.suitableStorage.reset()
            controller.experimentStorage.reset()
            controller.offerService.clearOffers()
            controller.startConfigTimer()
            val marker = controller.experimentStorage.activeMarker
            if (marker != null) {
                controller.activate(marker)
                return
            }
            // If the previous user is assigned, statistics are flushed and the listener gets
            // onStart and onFailure(Success) before start().
            if (controller.experimentStorage.assignUser(prevUser)) {
                controller.statisticsService.flush()
                controller.listener?.onStart()
                controller.listener?.onFailure(ResultCode.Success)
                controller.start()
            }
            else {
                controller.start()
            }
        }
    }
}
