package app.storage

import analytics.storage.ColumnValue

/**
 * Represents parameter for insert or update operations over model tables.
 */
data class EventParam(
        val name: String,
        var value: ColumnValue
)
