package diagnostics

object ErrorAnalyzer {
    /** Nothing here can be switched off for an error, so an error only goes to its [ErrorReport]. */
    fun analyze(e: Throwable?) {
    }
}
