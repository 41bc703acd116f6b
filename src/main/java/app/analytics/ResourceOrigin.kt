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
