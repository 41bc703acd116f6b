package diagnostics

import app.logging.DevToDevLogger

/** An error caught by the crash shield, of [kind]. */
class ErrorReport(val error: Throwable?, val kind: Kind) {
    enum class Kind { CrashShield }

    object Factory {
        fun create(e: Throwable?, kind: Kind) = ErrorReport(e, kind)
    }

    /** Writes the report to the log. */
    fun save() {
        DevToDevLogger.error("$kind: ${error?.message}", error)
    }
}
