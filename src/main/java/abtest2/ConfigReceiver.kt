/*
 * Handles one received ExperimentsData config for the owning ABTestLogic inside
 * Dispatcher.instance.execute. It may first report success to the listener, then cancels the first
 * timer and stores and syncs the config when needed. After that it prunes expired experiments and
 * sends a null report, and with no active state it feeds a null event back to the controller.
 */
package abtest2

import analytics.backend.ExperimentsData
import app.status.StatusCode
import dispatch.Dispatcher

internal class ConfigReceiver(private val controller: ABTestLogic): ((ExperimentsData) -> Unit) {
    override fun invoke(config: ExperimentsData) {
        Dispatcher.instance.execute {
            val activeMarker = controller.experimentStorage.getState()
            // Completion is reported only when no marker is active and the config timer is still
            // running or has no timeout (0.0).
            if(activeMarker == null && (controller.timerService.getFirstTimer().isActive() || controller.timerService.getFirstTimer().getTimeout() == 0.0)){
                controller.timerService.getFirstTimer().cancel()
                controller.listener?.onComplete(StatusCode.Success)
            }
            // The timer is cancelled on every config, whether or not completion was reported
            // above.
            controller.timerService.getFirstTimer().cancel()
            val savedVersion = controller.experimentSyncService.getConfigVersion()
            val hasTesting: Boolean = config.items.firstOrNull { it.isTesting } != null
            // сохраняем конфиг, если изменилась метка времени или есть тестовые элементы
            if (savedVersion != null) {
                // Example: a saved version equal to config.timestamp with no isTesting item skips
                // both the update and the sync; an empty items list counts as no testing item.
                if (savedVersion != config.timestamp || hasTesting) {
                    controller.experimentSyncService.updateConfig(config)
                    controller.experimentSyncService.syncExperiments(config.items)
                }
            }
            else {
                controller.experimentSyncService.updateConfig(config)
                controller.experimentSyncService.syncExperiments(config.items)
            }
            // This check runs after sync and pruning, so an active marker stored by them
            // suppresses the null event.
            controller.experimentSyncService.removeExpiredExperiments()
            controller.sendReport(null)
            if(controller.experimentStorage.getState() == null) {
                controller.onEventReceived(null)
            }
        }
    }
}
