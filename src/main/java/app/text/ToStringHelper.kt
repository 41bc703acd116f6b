package app.text

object ToStringHelper {
    /**
     * Appends text and the closing character, then gives the whole text.
     */
    fun format(builder: StringBuilder, text: String, end: Char): String = builder.append(text).append(end).toString()
}
