/*
 * Forwards lifecycle callbacks to one AbTestListener. bind stores the listener and registers the
 * internal LifecycleListener with the repository, which hands each foreground or background call
 * to Dispatcher.instance.execute.
 */
package abtest2

import dispatch.Dispatcher
import lifecycle.LifecycleRepository as ILifecycleRepository
import lifecycle.LifecycleListener

class AbTestRegistrar : AbTestInitializer {

    private var abTestLogic: AbTestListener? = null

    private val lifecycleListener = object : LifecycleListener {
        override fun onForeground() {
            Dispatcher.instance.execute {
                // abTestLogic is read when the block runs, so an unset listener means the call is
                // dropped.
                abTestLogic?.onForeground()
            }
        }
        override fun onBackground() {
            Dispatcher.instance.execute {
                abTestLogic?.onBackground()
            }
        }
    }


    override fun bind(abTestListener: AbTestListener, lifecycleRepository: ILifecycleRepository) {
        this.abTestLogic = abTestListener
        lifecycleRepository.addListener(lifecycleListener)
    }
}
