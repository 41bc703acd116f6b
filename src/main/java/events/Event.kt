package events

/**
 * An event that is stored and sent: its code and its JSON text. An implementation gives one of
 * toJson and eventJsonField; each defaults to the other.
 */
interface Event {
    val code: String

    fun toJson(): String = eventJsonField

    val eventJsonField: String get() = toJson()
}
