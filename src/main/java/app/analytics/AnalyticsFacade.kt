package app.analytics

import android.content.Context
import analytics.AnalyticsSdk
import app.payment.PaymentType

/**
 * Объект с методами для взаимодействия с аналитикой.
 */
object AnalyticsFacade {

    /**
     * Отслеживание показов рекламы.
     * @param[network] рекламная компания
     * @param[revenue] доход
     * @param[adUnitId] id
     */
    fun logAdRevenue(network: String, revenue: Double, adUnitId: String?, adPlacement: String?) {
        // adUnitId and adPlacement may be null and are passed through unchanged.
        AnalyticsSdk.logic.sendAdImpression(network, revenue, adUnitId, adPlacement)
    }

    /**
     * Включит debug mode аналитики.
     */
    fun enableAnalytics() {
        // This only switches on the SDK's debug mode. It sends no event.
        AnalyticsSdk.enableDebugMode(true)
    }

    /**
     * Отслеживание начисления валюты.
     * @param[currencyName] название валюты
     * @param[currencyAmount] количество
     * @param[source] источник начисления
     * @param[DTDAccrualType] происхождение ресурса
     */
    fun logCurrencyAccrual(currencyName: String, currencyAmount: Int, source: String, DTDAccrualType: ResourceOrigin) {
        // The ResourceOrigin value is passed as is. fromValue maps every non-zero value to Bought.
        AnalyticsSdk.logic.sendCurrencyAccrual(currencyName, currencyAmount, source, DTDAccrualType)
    }

    /**
     * Отслеживание изменений ресурса.
     *
     * @param[balance] Текущий баланс ресурсов валют
     */
    fun logResourceBalance(balance: Map<String, Long>) {
        AnalyticsSdk.logic.sendCurrentBalance(balance)
    }

    /**
     * Описание @see [CustomEventParameters]
     */
    fun logCustomEvent(eventName: String, customEventParameters: CustomEventParameters) {
        AnalyticsSdk.logic.sendCustomEvent(eventName, customEventParameters)
    }

    /**
     * Отправляет событие с результатом [ActionResult].
     * @param[eventName] название события
     * @param[parameters] результат
     */
    fun logResourceEvent(eventName: String, parameters: ActionResult) {
        // This is reported as a finished progression event, with ActionResult as its payload.
        AnalyticsSdk.logic.sendProgressionFinish(eventName, parameters)
    }

    /**
     * Инициализация SDK
     * @param[appKey] ключ приложения.
     * @param[analyticsConfiguration] настройки SDK.
     * @param[context] контекст
     */
    fun initialize(appKey: String, analyticsConfiguration: SdkConfiguration, context: Context) {
        // The configuration is passed by reference. Changing it after this call may affect the
        // SDK, so pass copy() if that matters.
        AnalyticsSdk.initialize(appKey, analyticsConfiguration, context)
    }

    /**
     * Данный event показывает, что пользователь перешел на более высокий уровень.
     *
     * @param[level] Новый уровень пользователя
     */
    fun logLevelUp(level: Int) {
        // This reports a level-up event. Use logProgress to set the level without one.
        AnalyticsSdk.logic.sendLevelUp(level)
    }

    /**
     * То же самое, что и [logLevelUp], только с отправкой параметров ресурсов.
     * @param[level] уровень
     * @param[resource] ресурсы игрока.
     */
    fun logLevelUpWithResources(level: Int, resource: Map<String, Long>) {
        AnalyticsSdk.logic.sendLevelUp(level, resource)
    }

    /**
     * Покупка за реальную валюту.
     *
     * @param[orderId] id заказа
     * @param[price] цена
     * @param[productId] id продукта
     * @param[currencyCode] код валюты
     */
    fun logRealCurrencyPurchase(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String,
    ) {
        // The payment type is always RealCurrencyPayment. For virtual currency, use logPurchase.
        AnalyticsSdk.logic.sendPayment(
            PaymentType.RealCurrencyPayment,
            orderId,
            price,
            productId,
            currencyCode
        )
    }

    /**
     * Событие @see [UtmParameter]
     * Позволяет указать данные об рекламной кампании из которой пришел пользователь в игру.
     */
    fun logAttribution(utmData: Map<UtmParameter, String>) {
        AnalyticsSdk.logic.sendUtmData(utmData)
    }

    /**
     * Связывает старый id с новым, используется при смене идентификатора пользователя.
     *
     * @param[fromUserId] Старый id пользователя
     * @param[toUserId] новый id пользователя
     */
    fun logUserLink(fromUserId: String, toUserId: String) {
        // This replaces the stored user id rather than adding a second one.
        AnalyticsSdk.logic.replaceUserId(fromUserId, toUserId)
    }

    /**
     * Покупка за виртуальную валюту.
     *
     * @param[purchaseId] id покупки
     * @param[purchaseType] тип покупки
     * @param[purchaseAmount] количество
     * @param[map] потраченные ресурсы
     */
    fun logPurchase(purchaseId: String, purchaseType: String, purchaseAmount: Int, map: Map<String, Int>) {
        AnalyticsSdk.logic.sendVirtualCurrencyPayment(purchaseId, purchaseType, purchaseAmount, map)
    }

    /**
     * Отправляет этап обучения.
     *
     * @param[tutorialIndex] номер этапа
     */
    fun logStage(tutorialIndex: Int) {
        // This marks the start of the tutorial stage with the given index.
        AnalyticsSdk.logic.sendTutorialStageStart(tutorialIndex)
    }

    /**
     * Устанавливает текущий уровень пользователя.
     *
     * @param[currentLevel] Текущий уровень пользователя.
     */
    fun logProgress(currentLevel: Int) {
        // This sets the current level only. It does not report a level-up.
        AnalyticsSdk.logic.sendSetCurrentLevel(currentLevel)
    }

    /**
     * Устанавливает уникальный идентификатор пользователя для идентификации.
     *
     * @param[userId] Идентификатор пользователя
     */
    fun setUserId(userId: String) {
        AnalyticsSdk.logic.sendSetUserIdOrAppsIdData(userId)
    }

    /**
     * Отправляет событие начала прогрессии.
     *
     * @param[eventName] -  name startEvent
     * @param[parameters]  - параметры прогрессии.
     */
    fun logEventWithParameters(eventName: String, parameters: ProgressionEventData) {
        // This always sends a progression start, whatever eventName says.
        AnalyticsSdk.logic.sendProgressionStart(eventName, parameters)
    }
}
