package app.time

import java.text.DecimalFormat

// Внутренний кэш для [DecimalFormat]

// Флаг кэша, всегда false.
@PublishedApi
internal val enabled: Boolean = false

// Четыре потоколокальных экземпляра [DecimalFormat].
private val formatters: Array<ThreadLocal<DecimalFormat>> =
        Array(4) { ThreadLocal<DecimalFormat>() }
