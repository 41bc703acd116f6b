/*
 * Converts between Android cursor rows or selection strings and EventParam lists that hold
 * ColumnValue wrappers. readColumns walks a list of SelectParameter entries and reads each named
 * column from the cursor's current row, using a getter chosen by the column type. It returns
 * name/value pairs in the same order. appendCondition and appendClause build a selection in a
 * shared StringBuilder while filling a matching argument list. Callers pass the same builder and
 * list across calls, so conditions join with " and " and arguments stay in order.
 */
package analytics.storage

import android.database.Cursor
import app.storage.EventParam

class QueryHelpers {

    companion object SelectionHelper {

        /**
         * Reads only the row the cursor is on, so the cursor must already be positioned. Each
         * column type picks one getter and one wrapper. For example, an IntegerColumnType column
         * holding 1 becomes BooleanValue(true), and any other number becomes false.
         */
        fun readColumns(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            val columnValues = mutableListOf<EventParam>()
            for (column in columns) {
                // Destructuring takes SelectParameter's first two components as the column name
                // and its type.
                val (name, columnType) = column
                when (columnType) {
                    is TextColumnType -> {
                        val value = cursor.getInt(cursor.getColumnIndex(name))
                        columnValues.add(EventParam(name, ColumnValue.IntValue(value)))
                    }
                    is RealColumnType -> {
                        val value = cursor.getLong(cursor.getColumnIndex(name))
                        columnValues.add(EventParam(name, ColumnValue.LongValue(value)))
                    }
                    is IntegerColumnType -> {
                        val value = cursor.getInt(cursor.getColumnIndex(name)) == 1
                        columnValues.add(EventParam(name, ColumnValue.BooleanValue(value)))
                    }
                    is NumericColumnType -> {
                        val value = cursor.getString(cursor.getColumnIndex(name))
                        columnValues.add(EventParam(name, ColumnValue.StringValue(value)))
                    }
                    is BlobColumnType -> {
                        // This branch and the NullColumnType branch check isNull first, so an SQL
                        // NULL becomes a Kotlin null instead of going through the getter.
                        val index = cursor.getColumnIndex(name)
                        columnValues.add(
                            EventParam(
                                name,
                                ColumnValue.LongOrNullValue(if (cursor.isNull(index)) null else cursor.getLong(
                                    index
                                )))
                        )
                    }
                    is NullColumnType -> {
                        val index = cursor.getColumnIndex(name)
                        columnValues.add(
                            EventParam(
                                name,
                                ColumnValue.StringOrNullValue(if (cursor.isNull(index)) null else cursor.getString(
                                    index
                                )))
                        )
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            return columnValues
        }

        /**
         * Adds one "name + symbol" term, with " and " in front when the builder already holds a
         * term. It binds the value as a string only for Int, Long and Double; for example,
         * LongValue(42) adds "42" to the list. Other value types add the term but no argument.
         */
        fun appendClause(
            param: EventParam,
            builder: StringBuilder,
            list: MutableList<String?>,
            operator: ComparisonOperator
        ) {
            if (builder.isNotEmpty()) {
                builder.append(" and ")
            }
            builder.append(param.name + operator.symbol)
            when (val value = param.value) {
                is ColumnValue.IntValue -> list.add(value.value.toString())
                is ColumnValue.LongValue -> list.add(value.value.toString())
                is ColumnValue.DoubleValue -> list.add(value.value.toString())
                else -> {}
            }
        }

        fun appendCondition(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            operator: ComparisonOperator
        ) {
            // Numeric values go to appendClause, while Boolean and String values are handled
            // inline. OrNull numeric values and any other type fall to the empty branch and change
            // neither the builder nor the list.
            when (val value = param.value) {
                is ColumnValue.IntValue -> appendClause(
                    param,
                    selectionBuilder,
                    selectionArgsList,
                    operator
                )
                is ColumnValue.LongValue -> appendClause(
                    param,
                    selectionBuilder,
                    selectionArgsList,
                    operator
                )
                is ColumnValue.DoubleValue -> appendClause(
                    param,
                    selectionBuilder,
                    selectionArgsList,
                    operator
                )
                is ColumnValue.BooleanValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    selectionBuilder.append(param.name + operator.symbol)
                    selectionArgsList.add(
                        value
                            .value
                            .run {
                                // Booleans are bound as "1" or "0", which matches readColumns
                                // reading 1 as true.
                                if (this) 1.toString() else 0.toString()
                            })
                }
                is ColumnValue.StringOrNullValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // The check scans the whole selection so far, not just this column. Only the
                    // first string condition uses LIKE and ignores the operator. For example, on
                    // an empty builder, title = "a%" gives "title LIKE ?" with argument "a%", and
                    // a later string parameter uses its operator symbol.
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + operator.symbol)
                    }
                    // A null string is added as a null argument.
                    selectionArgsList.add(value.value)
                }
                is ColumnValue.StringValue -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + operator.symbol)
                    }
                    selectionArgsList.add(value.value)
                }
                else -> {}

            }
        }

    }
}
