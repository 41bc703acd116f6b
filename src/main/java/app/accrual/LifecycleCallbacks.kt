/*
 * Lifecycle contract with start, pause, resume, stop and cancel; callbacks exist for start, pause,
 * stop and cancel only.
 */
package app.accrual

interface LifecycleCallbacks {

    fun start()

    fun setOnStart(callback: (() -> Unit)?)

    fun pause()

    fun setOnPause(callback: (() -> Unit)?)

    fun resume()

    fun stop()

    fun setOnStop(callback: (() -> Unit)?)

    fun cancel()

    fun setOnCancel(callback: (() -> Unit)?)
}
