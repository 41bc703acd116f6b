/*
 * Checks that StringFileReader.readString returns a value only when the file holds a
 * Java-serialized String.
 */
package storage.devtodev

import java.io.File
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StringFileReaderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes the value with Java object serialization into a new temporary file.
     */
    private fun written(value: Any) = tmp.newFile().also { file -> ObjectOutputStream(file.outputStream()).use { it.writeObject(value) } }

    @Test
    fun readsBackOnlyASerializedString() {
        assertEquals("text", StringFileReader.readString(written("text")))
        // A serialized Integer, an empty file and a missing file all give null, not an exception.
        assertNull(StringFileReader.readString(written(42)))
        assertNull(StringFileReader.readString(tmp.newFile()))
        assertNull(StringFileReader.readString(File(tmp.root, "missing")))
    }
}
