/*
 * Checks how a factory built by InitializerBuilder picks an initializer for a requested ViewModel
 * class and reads creation extras.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InitializerViewModelFactoryTest {
    class Named(val name: String?) : ViewModel()
    class Other : ViewModel()

    @Test
    fun lastInitializerOfTheClassBuildsItAndAnUnknownClassThrows() {
        val key = object : CreationExtras.Key<String> {}
        val factory = InitializerBuilder().apply {
            addInitializer(Named::class) { Named("first") }
            // This second registration for Named replaces the first, and it reads its name from
            // the extras under the key.
            addInitializer(Named::class) { Named(it[key]) }
        }.build()
        val extras = MutableCreationExtras().apply { set(key, "last") }
        assertEquals("last", factory.create(Named::class.java, extras).name)
        /**
         * Other has no initializer, so the factory throws IllegalArgumentException.
         */
        assertThrows(IllegalArgumentException::class.java) { factory.create(Other::class.java, extras) }
    }
}
