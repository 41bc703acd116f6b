/*
 * Checks that CrashReporter neither records nor logs a report until enable is called, even with
 * reporting switched on in SdkSettings.
 */
package crash

import app.logging.DevToDevLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import sdk.SdkSettings

class CrashReporterTest {
    @Test
    fun reportsAndLogsOnlyOnceEnabled() {
        val lines = mutableListOf<String>()
        DevToDevLogger.logListener = { _, line -> lines += line }
        SdkSettings.reportingEnabled = true
        val source = Any()
        CrashReporter.report(IllegalStateException("boom"), source)
        // Before enable, the source is not recorded.
        assertFalse(CrashReporter.isReported(source))
        CrashReporter.enable()
        CrashReporter.report(IllegalStateException("boom"), source)
        // The global listener is removed before the asserts, so a failing assert does not leave it
        // set.
        DevToDevLogger.logListener = null
        assertTrue(CrashReporter.isReported(source))
        // Exactly one matching line shows that the report made before enable logged nothing.
        assertEquals(1, lines.count { "CrashShield: boom" in it })
    }
}
