package app.time

/**
 * Конвертирует значение продолжительности из одной единицы времени в другую.
 */
@PublishedApi
internal fun Long.convertUnit(sourceUnit: DurationUnit, targetUnit: DurationUnit): Long =
    targetUnit.timeUnit.convert(this, sourceUnit.timeUnit)

/**
 * Конвертирует значение продолжительности из одной единицы времени в другую.
 */
@PublishedApi
internal fun Long.convertUnitCopy(sourceUnit: DurationUnit, targetUnit: DurationUnit): Long =
    targetUnit.timeUnit.convert(this, sourceUnit.timeUnit)
