/*
 * Checks the raw Duration encoding: values in nanosecond range are stored as nanos, and larger
 * ones as clamped millis.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test

class DurationTest {
    @Test
    fun keepsNanosInRangeAndClampedMillisBeyond() {
        // The raw value for 5 ms is 11, not 5.
        assertEquals(Duration(11), encodeMillis(5))
        assertEquals(encodeNanos(5_000_000_000), 5L.toRawDuration(DurationUnit.SECONDS))
        // Five billion seconds lies beyond nanosecond range, so it equals 5e12 millis.
        assertEquals(encodeMillis(5_000_000_000_000), 5_000_000_000L.toRawDuration(DurationUnit.SECONDS))
        // Overflow clamps to MAX_MILLIS.
        assertEquals(encodeMillis(MAX_MILLIS), Long.MAX_VALUE.toRawDuration(DurationUnit.DAYS))
        // 90 minutes converts to 1 hour, and the remainder is dropped.
        assertEquals(1L, 90L.convertUnit(DurationUnit.MINUTES, DurationUnit.HOURS))
    }
}
