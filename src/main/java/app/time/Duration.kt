package app.time

import java.util.concurrent.TimeUnit

/**
 * A time span kept in one Long: the value shifted left by one, with the low bit set when the value
 * is in milliseconds and clear when it is in nanoseconds.
 */
@JvmInline
value class Duration internal constructor(private val rawValue: Long)

enum class DurationUnit(val timeUnit: TimeUnit) {
    NANOSECONDS(TimeUnit.NANOSECONDS),
    MICROSECONDS(TimeUnit.MICROSECONDS),
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS),
    MINUTES(TimeUnit.MINUTES),
    HOURS(TimeUnit.HOURS),
    DAYS(TimeUnit.DAYS)
}
