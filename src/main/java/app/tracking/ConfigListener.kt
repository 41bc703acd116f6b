/*
 * Handles a config entry by queuing work on Dispatcher. The entry goes to the filter and settings,
 * other users are removed when settings allow it, the filter is cleared after acceptance, and
 * activity tracking pauses last.
 */
package app.tracking

import dispatch.Dispatcher
import config.ConfigEntry

internal class ConfigListener(private val tracker: EventTracker) : (ConfigEntry) -> Unit {

    override fun invoke(config: ConfigEntry) {
        Dispatcher.dispatch {
            val success = tracker.configManager.accept(config)

            tracker.settings.addItem(config)
            if (tracker.settings.isAllowed(config)) {
                val inactiveUsers = tracker.userManager.otherUsers
                tracker.removeInactiveUsers(inactiveUsers)
            }

            if (success) {
                tracker.configManager.clear()
            }

            tracker.activityTracker.pause()
        }
    }
}
