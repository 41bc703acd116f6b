/*
 * Tests ScopedProvider: the wrapped provider runs once and its value is reused, wrapping a scoped
 * provider again gives the same object, and resolve with "a" and "b" throws IllegalStateException.
 */
package ads.inject

import inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ScopedProviderTest {
    @Test
    fun callsTheProviderOnceAndNeverWrapsTwice() {
        var calls = 0
        val scoped = ScopedProvider.of(Provider { ++calls })
        assertEquals(1, scoped.get())
        assertEquals(1, scoped.get())
        assertEquals(1, calls)
        assertSame(scoped, ScopedProvider.of(scoped))
        assertThrows(IllegalStateException::class.java) { ScopedProvider.resolve("a", "b") }
    }
}
