/*
 * Filters analytics data using rules fetched from app settings. enable turns filtering on and
 * loads the restrictive-data JSON. loadConfig splits that JSON into whole event names to drop and
 * per-event lists of parameter names to strip. removeDeprecatedEvents and removeDeprecatedParams
 * then edit the caller's collections in place, and both do nothing until enable has set the flag.
 * Every entry point returns early while CrashReporter.isReported is true, and routes a Throwable
 * to CrashReporter.report instead of throwing it.
 */
package app.analytics.deprecation

import crash.CrashReporter
import com.facebook.appevents.AppEvent
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import sdk.SdkSettings
import org.json.JSONObject

object DeprecatedParamFilter {
    private var enabled = false
    /**
     * Per-event parameter blocklists. Each loadConfig that finds non-empty settings clears this
     * list before filling it again.
     */
    private val deprecatedEvents = ArrayList<DeprecatedEvent>()
    /**
     * Names of events that removeDeprecatedEvents drops entirely.
     */
    private val deprecatedEventNames = HashSet<String>()

    @JvmStatic
    fun enable() {
        if (CrashReporter.isReported(DeprecatedParamFilter::class.java)) {
            return
        }
        try {
            // The flag is set before loading, so filtering stays on even when loadConfig finds no
            // settings and leaves the lists empty.
            enabled = true
            loadConfig()
        } catch (e: Throwable) {
            CrashReporter.report(e, DeprecatedParamFilter::class.java)
        }
    }

    @Synchronized
    private fun loadConfig() {
        if (CrashReporter.isReported(this)) {
            return
        }
        try {
            // When no settings come back for the application id, the existing lists are left
            // unchanged.
            val settings = FetchedAppSettingsManager.queryAppSettings(SdkSettings.getApplicationId(), false) ?: return
            val data = settings.restrictiveDataSetting
            if (data != null && data.length > 0) {
                val events = JSONObject(data)
                deprecatedEvents.clear()
                val it = events.keys()
                while (it.hasNext()) {
                    val event = it.next()
                    val eventJson = events.getJSONObject(event)
                    if (eventJson != null) {
                        // An event flagged as deprecated goes only into the name set and gets no
                        // parameter entry.
                        if (eventJson.optBoolean("is_deprecated_event")) {
                            deprecatedEventNames.add(event)
                            continue
                        }
                        val paramJsonArray = eventJson.optJSONArray("deprecated_param")
                        val deprecatedParam = ArrayList<String>()
                        // The entry starts with an empty list, so an event without
                        // deprecated_param still gets an entry that strips nothing.
                        val deprecatedEvent = DeprecatedEvent(event, deprecatedParam)
                        if (paramJsonArray != null) {
                            deprecatedEvent.deprecateParams = Utility.convertJSONArrayToList(paramJsonArray)
                        }
                        deprecatedEvents.add(deprecatedEvent)
                    }
                }
            }
        } catch (je: Exception) {
            // malformed settings are ignored
        } catch (e: Throwable) {
            // Only Errors reach this clause, because the clause above already catches every
            // Exception, including a JSONException from bad settings text.
            CrashReporter.report(e, this)
        }
    }

    @JvmStatic
    fun removeDeprecatedParams(parameters: MutableMap<String, String>, eventName: String) {
        if (CrashReporter.isReported(DeprecatedParamFilter::class.java)) {
            return
        }
        try {
            if (!enabled) {
                return
            }
            // The keys are copied first so that removing entries from the map does not disturb the
            // loop. For example, with keys a and b and only b deprecated for this event, the map
            // is left with just a.
            val paramKeys = ArrayList(parameters.keys)
            // The loop walks a snapshot rather than the shared list that loadConfig clears and
            // refills.
            val copy = ArrayList(deprecatedEvents)
            for (event in copy) {
                if (event.eventName != eventName) {
                    continue
                }
                for (paramKey in paramKeys) {
                    if (event.deprecateParams.contains(paramKey)) {
                        parameters.remove(paramKey)
                    }
                }
            }
        } catch (e: Throwable) {
            CrashReporter.report(e, DeprecatedParamFilter::class.java)
        }
    }

    @JvmStatic
    fun removeDeprecatedEvents(events: MutableList<AppEvent>) {
        if (CrashReporter.isReported(DeprecatedParamFilter::class.java)) {
            return
        }
        try {
            if (!enabled) {
                return
            }
            val it = events.iterator()
            while (it.hasNext()) {
                val event = it.next()
                if (deprecatedEventNames.contains(event.name)) {
                    // Removing through the iterator keeps the loop valid while the caller's list
                    // shrinks.
                    it.remove()
                }
            }
        } catch (e: Throwable) {
            CrashReporter.report(e, DeprecatedParamFilter::class.java)
        }
    }

    class DeprecatedEvent(
        val eventName: String,
        var deprecateParams: List<String>
    )

}
