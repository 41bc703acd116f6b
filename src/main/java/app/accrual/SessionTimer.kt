package app.accrual

interface SessionTimer {

    fun isActive(): Boolean

    fun isInactive(): Boolean

    /**
     * Both time getters return nullable values that callers must handle.
     */
    fun getRemainingTime(): Long?

    fun getElapsedTime(): Long?

    fun reset()
}
