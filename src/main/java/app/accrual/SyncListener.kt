/*
 * Contract for a connection driven by connect and disconnect that reports through registered
 * callbacks: errors, experiments data, user data, involved plus suitable experiments, and closing.
 */
package app.accrual

import analytics.backend.ExperimentsData
import analytics.backend.InvolvedExperiment
import analytics.backend.UserData
import app.dalromex.SuitableExperiments

interface SyncListener {

    fun connect()

    fun setOnError(callback: ((Exception) -> Unit)?)

    fun setOnStatus(callback: ((ExperimentsData) -> Unit)?)

    fun setOnData(callback: ((UserData) -> Unit)?)

    fun setOnResult(callback: ((List<InvolvedExperiment>, SuitableExperiments) -> Unit)?)

    fun disconnect()

    fun setOnClosed(callback: (() -> Unit)?)
}
