/*
 * Declares entity-level storage: loading Entity objects by select parameters, saving one, updating
 * by EventParam criteria, batch deletion under a comparison operator, and clearing all.
 */
package app.storage

import app.model.Entity
import analytics.storage.ComparisonOperator
import analytics.storage.SelectParameter

interface EventRepository {
    fun load(
            selectParameters: List<SelectParameter>
    ): List<Entity>

    fun save(resource: Entity)

    fun update(
            criteria: List<EventParam>,
            item: Entity
    ): Int?

    fun deleteBatch(
            values: List<Entity>,
            params: List<EventParam>,
            comparisonOperator: ComparisonOperator
    ): Int?

    fun clear()
}
