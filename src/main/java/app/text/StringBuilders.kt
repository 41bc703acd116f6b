package app.text

object StringBuilders {
    fun newBuilder(text: String): StringBuilder = StringBuilder(text)
}
