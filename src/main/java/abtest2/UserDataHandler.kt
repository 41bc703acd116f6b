/*
 * Fills a missing firstVersion on the passed UserData itself with the device app version, reports
 * it, then sends a null event when storage holds no state.
 */
package abtest2

import analytics.backend.UserData

internal class UserDataHandler(private val controller: ABTestLogic): (UserData) -> Unit {
    override fun invoke(userData: UserData) {
        if(userData.firstVersion == null) {
            userData.firstVersion = controller.deviceService.info.appVersion
        }
        controller.sendReport(userData)
        if(controller.experimentStorage.getState() == null) {
            controller.onEventReceived(null)
        }
    }
}
