/*
 * Stateless singleton case of the sealed ColumnType hierarchy, holding no data.
 */
package analytics.storage

object TextColumnType : ColumnType()
