package legacy

import android.content.Context
import org.json.JSONObject

/**
 * Turns the storage object that SDK 1 serialized for one app key into the JSON that the migration
 * reads (deviceId, level, userId, ...).
 */
class LegacyStorage(private val key: String, private val context: Context) {

    private val json = JSONObject()

    val ioUtils = IoUtils()

    /**
     * SDK 1 kept one entry per app key in its map; that entry is the value to store.
     */
    fun convert(map: Any, savedKey: String): Any? = (map as? Map<*, *>)?.get(savedKey)

    /**
     * Copies the entry's non-null fields under their own names.
     */
    fun store(value: Any) {
        for (field in value.javaClass.declaredFields) {
            field.isAccessible = true
            field[value]?.let { json.put(field.name, JSONObject.wrap(it)) }
        }
    }

    inner class IoUtils {
        private var base: Any? = null

        fun setSdk1Base(base: Any) {
            this.base = base
        }

        fun isNoData(): Boolean = base == null

        fun getSavedKey(): String = key

        // The level stood as a plain number beside the map before SDK 1 kept it per user.
        fun shouldConvertIntegers(): Boolean = !json.has("level")

        fun storeInteger(value: Int) {
            json.put("level", value)
        }

        fun extractDataInJson(): JSONObject = json
    }
}
