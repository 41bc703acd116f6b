package app.analytics

/**
 * Происхождение ресурса.
 * @property[value] значение
 */
enum class ResourceOrigin(
    /**
     * Значение.
     */
    val value: Long,

) {
    /**
     * Заработанный ресурс.
     */
    Earned(0),
    /**
     * Купленный ресурс.
     */
    Bought(1);
}

/**
 * Возвращает [ResourceOrigin.Earned] для 0, иначе [ResourceOrigin.Bought].
 */
fun fromValue(value: Long) = if (value == 0L) ResourceOrigin.Earned else ResourceOrigin.Bought
