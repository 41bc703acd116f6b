package analytics.storage

import android.database.Cursor
import app.storage.EventParam

class QueryHelpers {

    companion object SelectionHelper {

        /**
         * Reads the row at the cursor's current position. It returns one EventParam per requested
         * column, in the same order as columns.
         */
        fun readRecords(cursor: Cursor, columns: List<SelectParameter>): List<EventParam> {
            val columnValues = mutableListOf<EventParam>()
            for (column in columns) {
                val (name, columnType) = column
                when (columnType) {
                    is TextColumnType -> {
                        val value = cursor.getInt(cursor.getColumnIndex(name))
                        columnValues.add(EventParam(name, ColumnValue.Int(value)))
                    }
                    is RealColumnType -> {
                        val value = cursor.getLong(cursor.getColumnIndex(name))
                        columnValues.add(EventParam(name, ColumnValue.Long(value)))
                    }
                    is IntegerColumnType -> {
                        // Only a stored 1 becomes true. A stored 0, 2 or any other value gives
                        // false.
                        val value = cursor.getInt(cursor.getColumnIndex(name)) == 1
                        columnValues.add(EventParam(name, ColumnValue.Boolean(value)))
                    }
                    is NumericColumnType -> {
                        val value = cursor.getString(cursor.getColumnIndex(name))
                        columnValues.add(EventParam(name, ColumnValue.String(value)))
                    }
                    is BlobColumnType -> {
                        val value = cursor.getColumnIndex(name)
                        columnValues.add(
                            EventParam(
                                name,
                                ColumnValue.LongOrNull(if (cursor.isNull(value)) null else cursor.getLong(
                                    value
                                )))
                        )
                    }
                    is NullColumnType -> {
                        val value = cursor.getColumnIndex(name)
                        columnValues.add(
                            EventParam(
                                name,
                                ColumnValue.StringOrNull(if (cursor.isNull(value)) null else cursor.getString(
                                    value
                                )))
                        )
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            return columnValues
        }

        fun appendClause(
            param: EventParam,
            builder: StringBuilder,
            list: MutableList<String?>,
            operator: ComparisonOperator
        ) {
            // Clauses are joined with " and ". An empty builder means no clause has been written
            // yet, so the first clause gets no prefix.
            if (builder.isNotEmpty()) {
                builder.append(" and ")
            }
            builder.append(param.name + operator.symbol)
            // Only numeric values add an argument here. appendCondition sends only Int, Long and
            // Double to this method.
            when (val value = param.value) {
                is ColumnValue.Int -> list.add(value.anInt.toString())
                is ColumnValue.Long -> list.add(value.aLong.toString())
                is ColumnValue.Double -> list.add(value.aDouble.toString())
            }
        }

        fun appendCondition(
            param: EventParam,
            selectionBuilder: StringBuilder,
            selectionArgsList: MutableList<String?>,
            removerPattern: ComparisonOperator
        ) {
            // Value types not listed here add neither text nor an argument.
            when (val value = param.value) {
                is ColumnValue.Int -> appendClause(
                    param,
                    selectionBuilder,
                    selectionArgsList,
                    removerPattern
                )
                is ColumnValue.Long -> appendClause(
                    param,
                    selectionBuilder,
                    selectionArgsList,
                    removerPattern
                )
                is ColumnValue.Double -> appendClause(
                    param,
                    selectionBuilder,
                    selectionArgsList,
                    removerPattern
                )
                is ColumnValue.Boolean -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    selectionBuilder.append(param.name + removerPattern.symbol)
                    selectionArgsList.add(
                        value
                            .aBoolean
                            .run {
                                // Booleans are bound as "1" or "0", which matches readRecords
                                // reading 1 as true.
                                if (this) 1.toString() else 0.toString()
                            })
                }
                is ColumnValue.StringOrNull -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // Only the first string condition uses LIKE. After that, later strings use the
                    // given operator, so two string params give "a LIKE ? and b" plus the symbol.
                    // The check scans the whole text, so a column name containing LIKE also
                    // counts.
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + removerPattern.symbol)
                    }
                    // A null string is added as a null argument.
                    selectionArgsList.add(value.string)
                }
                is ColumnValue.String -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append(param.name + removerPattern.symbol)
                    }
                    selectionArgsList.add(value.string)
                }

            }
        }

    }
}
