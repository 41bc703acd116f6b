/*
 * Declares a single bind step that joins an AbTestListener to a LifecycleRepository.
 */
package abtest2

import lifecycle.LifecycleRepository as ILifecycleRepository

interface AbTestInitializer {
    fun bind(abTestListener: AbTestListener, lifecycleRepository: ILifecycleRepository)
}
