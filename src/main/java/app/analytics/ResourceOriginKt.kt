package app.analytics

/**
 * Возвращает [ResourceOrigin.Earned] для 0, иначе [ResourceOrigin.Bought].
 */
fun fromValue(value: Long) = if (value == 0L) ResourceOrigin.Earned else ResourceOrigin.Bought
