/*
 * Checks that enumEntries wraps an enum's values array as a list that finds entries by position,
 * and survives Java serialization as an equal EnumEntries.
 */
package enums

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesTest {
    @Test
    fun entriesAreFoundByOrdinalAndComeBackFromSerialization() {
        val entries = enumEntries(TimeUnit.values())
        assertEquals(TimeUnit.values().toList(), entries)
        // SECONDS is the fourth TimeUnit constant, so its index is 3.
        assertEquals(3, entries.indexOf(TimeUnit.SECONDS))
        // A constant of the same enum that is not in the wrapped array is not contained.
        assertFalse(TimeUnit.DAYS in enumEntries(arrayOf(TimeUnit.NANOSECONDS)))
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(entries) } }.toByteArray()
        val copy = ObjectInputStream(bytes.inputStream()).readObject()
        assertTrue(copy is EnumEntries<*>)
        // The deserialized object is again an EnumEntries and equals the original list.
        assertEquals(entries, copy)
    }
}
