package abtest2

import analytics.backend.ExperimentsData
import app.status.StatusCode
import b2.Dispatcher

class ConfigReceiver(private val controller: ABTestLogic): ((ExperimentsData) -> Unit) {
    override fun invoke(config: ExperimentsData) {
        // All config handling runs as one Dispatcher task, not on the thread that delivered the
        // config.
        Dispatcher.instance.execute {
            val activeMarker = controller.experimentStorage.activeMarker
            // Completion is reported only when no marker is active and the timer has either
            // expired or never run (elapsed 0.0).
            if(activeMarker == null && (controller.timerService.timer.isExpired || controller.timerService.timer.elapsed == 0.0)){
                controller.timerService.timer.reset()
                controller.listener?.onComplete(StatusCode.Success)
            }
            controller.timerService.timer.reset()
            val cachedExperiments = controller.offerService.savedId
            val hasTesting: Boolean = config.items.firstOrNull { it.isTesting } != null
            // сохраняем конфиг, если изменилась метка времени или есть тестовые элементы
            if (cachedExperiments != null) {
                // The config and items are rewritten only for a new timestamp or when any item is
                // testing. With nothing saved, they are always written.
                if (cachedExperiments != config.timestamp || hasTesting) {
                    controller.offerService.storeConfig(config)
                    controller.offerService.applyItems(config.items)
                }
            }
            else {
                controller.offerService.storeConfig(config)
                controller.offerService.applyItems(config.items)
            }
            controller.offerService.clearOffers()
            controller.sendReport(null)
            if(controller.experimentStorage.activeMarker == null) {
                controller.onEventReceived(null)
            }
        }
    }
}
