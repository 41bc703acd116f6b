/*
 * Keeps one restore mark per project in subscriptionRepository and decides whether a config entry
 * brings a new sbs config version. getRestoreMark finds the mark whose projectId matches the
 * current project's rowId. If none exists, it creates and saves one, so clear can always reset
 * alreadySendRestoreEvent and write the mark back by its _id.
 */
package app.accrual

import account.UserManagerImpl
import analytics.storage.ColumnValue
import analytics.storage.IntegerColumnType
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import app.payment.RestoreMark
import app.storage.EventParam
import app.storage.EventRepository
import config.ConfigEntry

internal class RestoreEventTracker(
    private val stateManager : UserManagerImpl,
    private val subscriptionRepository : EventRepository,
) : Filter {
    override fun clear() {
        val mark = getRestoreMark()
        mark.alreadySendRestoreEvent = false
        subscriptionRepository.update(listOf(EventParam("_id", ColumnValue.LongValue(mark.idKey))), mark)
    }

    override fun accept(config: ConfigEntry): Boolean {
        val currentVersion = stateManager.getCurrentProject().configuration.sbsConfigVersion
        val newVersion = config.sbsConfigVersion
        // Example: current 5 and new 7 give true; either one being 0, or both equal, gives false.
        return currentVersion != 0L && newVersion != 0L && currentVersion != newVersion
    }

    internal fun getRestoreMark() : RestoreMark {
        val project = stateManager.getCurrentProject()
        var mark    = (subscriptionRepository
            .load(listOf(
                SelectParameter("_id", RealColumnType .instance),
                SelectParameter("projectId", RealColumnType .instance),
                SelectParameter("alreadySendRestoreEvent", IntegerColumnType .instance),
            )) as List<RestoreMark>)
            .firstOrNull  { it.projectId == project.rowId }
        if (mark == null) {
            // The new mark starts with the flag false and is saved, so later calls find it.
            mark = RestoreMark(1, project.rowId, false)
            subscriptionRepository.save(mark)
        }
        return mark
    }
}
