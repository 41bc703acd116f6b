package abtest2

import v1.ILifecycleRepository

/**
 * Connects an AbTestListener to lifecycle events from the given repository.
 */
interface AbTestInitializer {
    fun bind(abTestListener: AbTestListener, lifecycleRepository: ILifecycleRepository)
}
