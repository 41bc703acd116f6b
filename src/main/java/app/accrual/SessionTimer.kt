package app.accrual

interface SessionTimer {

    val isActive: Boolean

    val isInBackground: Boolean

    /**
     * Both times are nullable values that callers must handle.
     */
    val remainingMillis: Long?

    val durationMillis: Long?

    fun reset()
}
