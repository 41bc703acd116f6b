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

// Далее следуют конструкторы и функции-расширения для [Duration].

@PublishedApi
internal const val MAX_NANOS = 4_611_686_018_426_999_999L

internal const val MAX_MILLIS = Long.MAX_VALUE / 2

@PublishedApi internal fun millisToNanos(value: Long) = value * 1_000_000

@PublishedApi
internal fun encodeNanos(value: Long) = Duration(value.shl(1))

@PublishedApi
internal fun encodeWithFlag(value: Long, flag: Int) = Duration(value.shl(1).plus(flag))

/**
 * The low bit marks the unit: 1 for milliseconds, 0 for nanoseconds. encodeMillis(5) stores 11,
 * encodeNanos(5) stores 10.
 */
@PublishedApi
internal fun encodeMillis(value: Long) = Duration(value.shl(1).plus(1))

// Переводит значение в единицах [unit] в [Duration]: в наносекундах, если оно помещается в диапазон
// [MAX_NANOS], иначе в миллисекундах, ограниченных [MAX_MILLIS].
internal fun Long.toRawDuration(unit: DurationUnit): Duration {
    // The range is MAX_NANOS converted to the caller's unit, with truncation. For SECONDS it is
    // 4_611_686_018, so larger values are stored as milliseconds.
    val range = MAX_NANOS.convertUnitCopy(DurationUnit.NANOSECONDS, unit)
    // Milliseconds are clamped to ±MAX_MILLIS so that shl(1) plus the flag bit cannot overflow
    // Long.
    return when (this) {
        in -range..range -> encodeNanos(this.convertUnitCopy(unit, DurationUnit.NANOSECONDS))
        else -> encodeMillis(
            this.convertUnit(unit, DurationUnit.MILLISECONDS).coerceIn(-MAX_MILLIS, MAX_MILLIS)
        )
    }
}
