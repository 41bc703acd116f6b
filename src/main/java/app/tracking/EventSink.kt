/*
 * Declares the calls a tracker receives for analytics after they have been validated. It covers
 * ad, currency and balance records, custom and progression events, level, tutorial and payment
 * records, user id changes and session start and stop. Resource amounts travel as ParamMap, a map
 * from name to amount.
 */
package app.tracking

import app.analytics.ActionResult
import app.analytics.ProgressionEventData
import app.analytics.ResourceOrigin
import app.analytics.UtmParameter
import app.payment.PaymentType
import events.ParamMap
import validation.AdImpressionData
import validation.PaymentData

/**
 * What the tasks of SdkFacade hand their validated calls to; the tracker implements it.
 */
interface EventSink {
    fun recordAdImpression(adImpression: AdImpressionData)
    fun addCurrencyAccrual(currencyName: String, currencyAmount: Long, source: String, accrualType: ResourceOrigin)
    fun recordCurrentBalance(balances: ParamMap)
    fun customEvent(eventName: String, parameters: Map<String, Any>)
    fun finishProgressionEvent(eventName: String, parameters: ActionResult)
    fun startProgressionEvent(eventName: String, parameters: ProgressionEventData)
    /**
     * The balances sent with a level-up are amounts by resource name, as in ParamMap.
     */
    fun levelUp(level: Int, balances: ParamMap)
    fun payment(paymentData: PaymentData, paymentType: PaymentType)
    fun referrer(utmData: Map<UtmParameter, String>)
    fun replaceUserId(fromUserId: String, toUserId: String)
    fun setCurrentLevel(level: Int)
    fun setUserId(newUserId: String)
    fun tutorial(step: Int)
    /**
     * The resources spent are given as amounts by resource name.
     */
    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, currencyCost: Long, resources: ParamMap)
    fun startSession()
    fun stopSession()
    fun parametersLimit(): Int
}
