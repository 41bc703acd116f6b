/*
 * Checks that the deprecated-parameter filter changes nothing until enabled, and afterwards strips
 * the parameters and whole events that the fetched app settings mark as deprecated.
 */
package app.analytics.deprecation

import com.facebook.appevents.AppEvent
import com.facebook.internal.FetchedAppSettings
import com.facebook.internal.FetchedAppSettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import sdk.SdkSettings

class DeprecatedParamFilterTest {
    @Test
    fun dropsDeprecatedParamsAndEventsOnceEnabled() {
        // The settings are stored under the current application id, where the filter reads them.
        FetchedAppSettingsManager.fetchedAppSettings[SdkSettings.getApplicationId()] =
            FetchedAppSettings("""{"buy":{"deprecated_param":["card"]},"old":{"is_deprecated_event":true}}""")
        val params = mutableMapOf("card" to "1", "sum" to "2")
        DeprecatedParamFilter.removeDeprecatedParams(params, "buy")
        // Before enable, the card parameter is still present.
        assertEquals(2, params.size)
        DeprecatedParamFilter.enable()
        DeprecatedParamFilter.removeDeprecatedParams(params, "buy")
        assertEquals(mapOf("sum" to "2"), params)
        val events = mutableListOf(AppEvent("old"), AppEvent("buy"))
        // The old event is removed from the list in place, and the remaining order is kept.
        DeprecatedParamFilter.removeDeprecatedEvents(events)
        assertEquals(listOf("buy"), events.map { it.name })
    }
}
