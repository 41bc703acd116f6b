package app.analytics

import app.logging.level.LogLevel
import options.TrackingAvailability

class SdkConfiguration {

    /**
     * желаемый уровень логирования
     */
    var logLevel: LogLevel = LogLevel.Unknown

    /**
     * Значение текущего уровня, по умолчанию null
     */
    var currentLevel: Int? = null

    /**
     * Уникальный идентификатор игрока,для идентификации на разных устройствах.
     */
    var userId: String? = null

    /**
     * Доступность отслеживания, по умолчанию [TrackingAvailability.Unknown].
     */
    var trackingAvailability: TrackingAvailability = TrackingAvailability.Unknown

    /**
     * Возвращает копию настроек.
     */
    fun copy(): SdkConfiguration {
        // This copies field by field. A new field must be added here and in toString, or copies
        // will silently lose it.
        val configuration = SdkConfiguration()
        configuration.logLevel = logLevel
        configuration.currentLevel = currentLevel
        configuration.userId = userId
        configuration.trackingAvailability = trackingAvailability
        return configuration
    }

    override fun toString(): String {
        // Each field goes on its own line. A null currentLevel or userId prints as "null".
        return "logLevel:" + this.logLevel +
            "\ncurrentLevel:" + this.currentLevel +
            "\nuserId:" + this.userId +
            "\ntrackingAvailability:" + this.trackingAvailability
    }
}
