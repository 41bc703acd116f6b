package app.analytics

import analytics.AnalyticsSdk
import app.logging.DevToDevLogger as SdkLogger
import config.ConfigEntry

/**
 * Позволяет добавить при отправке события custom параметры.
 * Пример:
 * class MyPopUp() {
 *
 *  fun onClosePopUp() {
 *
 *        var customEventParameters = CustomEventParameters()
 *
 *        customEventParameters.putBoolean("wasClick", wasClick)
 *
 *        customEventParameters.putBoolean("Использовал отмену", cancelCalled)
 *
 *        customEventParameters.putLong("Сколько раз видел текст", textSeenTimes)
 *
 *        AnalyticsFacade.logCustomEvent("PopUpWasClosed",customEventParameters )
 *
 *    }
 *
 * }
 */
class CustomEventParameters {

    /**
     * Параметры события.
     */
    var parameters: Map<String, Any> = emptyMap()
        private set

    /**
     * Метод для добавления параметра, если не превышен лимит их количества.
     */
    private fun putParameter(key: String, value: Any) {
        // The limit comes from the listener when one is set, otherwise from the config defaults.
        // The size is checked before the key is looked at, so once the map is full, overwriting an
        // existing key is rejected too.
        if (parameters.size >= (AnalyticsSdk.logic.listener?.parametersLimit() ?: ConfigEntry.createDefault().eventParamsCount)) {
            SdkLogger.error(
                "[CustomEventParameters] Limit reached [" +
                    (
                        AnalyticsSdk.logic.listener
                            ?.parametersLimit() ?: ConfigEntry.createDefault().eventParamsCount
                        ) + "] when adding a new parameter",
                null
            )
            // The parameter is dropped and an error is logged. Nothing is thrown, so the caller is
            // not told.
            return
        } else {
            // Each put writes into a fresh map and then swaps it in. A map obtained earlier from
            // parameters therefore never sees later puts.
            val updated = parameters.toMutableMap()
            updated[key] = value
            parameters = updated
        }
    }

    /**
     * Добавляет в event параметр с значением в виде Double.
     * @param[key] ключ
     * @param[value] значение параметра
     */
    fun putDouble(key: String, value: Double) {
        putParameter(key, value)
    }

    /**
     * Добавляет в event параметр с значением в виде Long.
     * @param[key] ключ
     * @param[value] значение параметра
     */
    fun putLong(key: String, value: Long) {
        putParameter(key, value)
    }

    /**
     * Добавляет в event параметр, которая содержит String.
     * @param[key] ключ события
     * @param[value] значение события
     */
    fun putString(key: String, value: String) {
        putParameter(key, value)
    }

    /**
     * Добавляет в event параметр с значением в виде Boolean
     * @param[key] ключ
     * @param[value] значение
     */
    fun putBoolean(key: String, value: Boolean) {
        putParameter(key, value)
    }

    override fun toString(): String {
        val returnString = StringBuilder()
        for ((key, value) in parameters) {
            // This prints one "key:value" line per parameter. An empty map gives an empty string.
            returnString.append(key + ":" + value + "\n")
        }
        return returnString.toString()
    }
}
