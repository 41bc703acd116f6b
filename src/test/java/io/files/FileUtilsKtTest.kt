/*
 * Exercises the io.files helpers on real files in a temporary folder, passing each one a mask of
 * arguments to be defaulted.
 */
package io.files

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileUtilsKtTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun writesReadsCopiesAndDeletesWithTheMaskedDefaults() {
        val dir = tmp.newFolder()
        val from = File(dir, "a.txt")
        val to = File(dir, "b.txt")
        // Mask 2 leaves the charset to its default, so the null passed in its place is never used.
        FileUtilsKt.writeText(from, "héllo", null, 2, null)
        assertEquals("héllo", FileUtilsKt.readText(from, Charsets.UTF_8, 0, null))
        FileUtilsKt.copyTo(from, to, false, 0, 4, null)
        assertEquals("héllo", FileUtilsKt.readText(to, null, 1, null))
        // Here mask 2 defaults the overwrite flag, so the true passed is dropped, and because
        // b.txt already exists the copy throws.
        assertThrows(FileAlreadyExistsException::class.java) { FileUtilsKt.copyTo(from, to, true, 16, 2, null) }
        assertTrue(FileUtilsKt.deleteRecursively(dir))
        assertFalse(dir.exists())
    }
}
