/*
 * Contract for a startable, pausable controller holding named PeopleParameter values that it can
 * put, reload, commit, list with an internal flag, count and delete for given users, with start,
 * stop and resume callbacks.
 */
package app.accrual

import app.model.User
import analytics2.PeopleParameter

interface SyncController {

    fun start()

    fun setOnStart(callback: (() -> Unit)?)

    fun stop()

    fun setOnStop(callback: (() -> Unit)?)

    fun pause()

    fun resume()

    fun setOnResume(callback: (() -> Unit)?)

    fun isEnabled(): Boolean

    fun isRunning(): Boolean

    fun getCustomPropertyCount(): Int

    fun putValue(key: String, value: PeopleParameter)

    fun reload()

    fun getAllValues(isInternal: Boolean): Map<String, PeopleParameter>

    fun commit()

    fun deleteForUsers(user: List<User>)
}
