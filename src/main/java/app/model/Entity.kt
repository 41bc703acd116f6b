package app.model

import analytics.storage.SelectParameter
import app.storage.EventParam

/**
 * A row of a table. The subclasses name their members in several ways, so each group of members
 * routes to the next by default and a subclass overrides one member of each group: the row id
 * (id, idKey, rowId), the columns to read (getColumns, schema), the params to write (params,
 * getEventParams, toEventParams) and the params to apply back (applyParams, setEventParams,
 * applyEventParams, fromEventParams, updateFromParams).
 */
abstract class Entity {
    open var id: Long
        get() = idKey
        set(value) { idKey = value }

    open var idKey: Long
        get() = rowId
        set(value) { rowId = value }

    open var rowId: Long
        get() = id
        set(value) { id = value }

    open fun getColumns(): List<SelectParameter> = schema

    open val schema: List<SelectParameter> get() = getColumns()

    open val params: List<EventParam> get() = getEventParams()

    open fun getEventParams(): List<EventParam> = toEventParams()

    open fun toEventParams(): List<EventParam> = params

    open fun applyParams(eventParams: List<EventParam>) = setEventParams(eventParams)

    open fun setEventParams(eventParams: List<EventParam>) = applyEventParams(eventParams)

    open fun applyEventParams(eventParams: List<EventParam>) = fromEventParams(eventParams)

    open fun fromEventParams(eventParams: List<EventParam>) = updateFromParams(eventParams)

    open fun updateFromParams(eventParams: List<EventParam>) {}
}
