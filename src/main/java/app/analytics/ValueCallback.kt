package app.analytics

/**
 * Интерфейс, в котором содержится callback уведомление о значении value.
 */
interface ValueCallback {
    /**
     * Метод вызывается при получении данных.
     * @param[value] значение
     */
    fun onValue(value: Long)
}
