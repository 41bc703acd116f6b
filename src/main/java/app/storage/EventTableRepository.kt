package app.storage

import app.model.Storable as Resource

internal class EventTableRepository(
		tableName: String,
		private val dataBase: EventDatabase
) : ModelTable(tableName, dataBase), DeletableEventRepository {

    override fun deleteRows(
            tableName: String,
            columnName: String,
            values: List<Long>
    ): Int {
        // Iterate over a copy so cached models can be removed while looping
        ArrayList(models).forEach { entity ->
            if (entity !is Resource) {
                // A cached model that is not a Resource ends the call before the database delete
                // runs.
                throw Exception("$tableName does not implement IResourceRepository interface")
            }
            // Cached models are matched by the named column (the row id or the user id).
            if (values.contains(if (columnName == "userId") entity.userId else entity.id)) {
                models.remove(entity)
            }
        }
        // The database delete runs only after the cache has been pruned, and its count is
        // returned.
        return dataBase.deleteRows(tableName, columnName, values)
    }
}
