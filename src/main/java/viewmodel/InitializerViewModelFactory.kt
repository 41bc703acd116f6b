/*
 * Creates a ViewModel by scanning all initializers for an exact class match and calling the lambda
 * with the extras; every matching lambda runs, but only the last result is returned, and no match
 * throws IllegalArgumentException.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerViewModelFactory(
    private vararg val initializers: Initializer<*>
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The last initializer registered for the class wins
        val viewModel = initializers.fold(null) { current: ViewModel?, next: Initializer<*> ->
            if (next.clazz == modelClass) next.initializer(extras) as? ViewModel else current
        } ?: throw IllegalArgumentException(
            "No initializer set for given class ${modelClass.name}"
        )
        return viewModel as T
    }
}
