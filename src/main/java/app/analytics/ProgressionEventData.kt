package app.analytics

/**
 * Параметры начала прогрессии: ресурсы, потраченные и полученные на старте.
 */
class ProgressionEventData {
    var spent: Map<String, Long> = emptyMap()
    var earned: Map<String, Long> = emptyMap()

    /**
     * Возвращает копию параметров.
     */
    fun copy(): ProgressionEventData {
        val result = ProgressionEventData()
        result.spent = spent
        result.earned = earned
        return result
    }
}
