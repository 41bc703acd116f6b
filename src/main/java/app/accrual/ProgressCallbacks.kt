/*
 * Contract to start and stop work, with progress and completion callbacks.
 */
package app.accrual

import config.ConfigEntry

interface ProgressCallbacks {

    fun setOnProgress(callback: ((ConfigEntry) -> Unit)?)

    fun setOnCompleted(callback: ((Long) -> Unit)?)

    fun start()

    fun stop()
}
