/*
 * Maps a passed tutorial step to a stored row: getColumns names the row's three columns, and
 * params gives the values written for it.
 */
package app.tutorial

import analytics.storage.ColumnValue
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.TextColumnType
import app.model.Entity
import app.storage.EventParam

/**
 * A tutorial step that a user has passed: a row of tutorialMarkEntry.
 */
class TutorStepEntity(
    override var id: Long,
    var userId: Long,
    var step: Int
) : Entity() {

    override fun getColumns(): List<SelectParameter> = listOf(
        SelectParameter("_id", RealColumnType),
        SelectParameter("userId", RealColumnType),
        SelectParameter("step", TextColumnType)
    )

    /**
     * Only userId and step are written as values here; the _id column is not among them.
     */
    override val params: List<EventParam>
        get() = listOf(
            EventParam("userId", ColumnValue.LongValue(userId)),
            EventParam("step", ColumnValue.IntValue(step))
        )
}
