/*
 * Keeps an on/off reporting flag, a cutoff id and the current experiment marker. It uses them to
 * filter and tag event lists and to gate the report callback. Reporting starts enabled. After
 * stopReporting, attachExperiments returns an empty list and reportEvent drops events until
 * startReporting is called again.
 */
package account

import app.dalromex.ExperimentMarker
import app.logging.DevToDevLogger
import app.model.UserEvent
import org.json.JSONArray
import org.json.JSONObject

internal class AbTestModuleImpl : AbTestModule {

    override var reportCallback: ((UserEvent) -> Unit)? = null

    private var enabled = true
    private var lastEventTime: Long? = null
    private var experiments: ExperimentMarker? = null

    override fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Stores the event's idKey, not a clock time. attachExperiments compares event ids against
     * this value.
     */
    override fun setLastEventTime(event: UserEvent) {
        lastEventTime = event.idKey
    }

    override fun startReporting() {
        enabled = true
        DevToDevLogger.info("[A/B-Test Module] Report sending is started")
    }

    override fun setExperiments(experiments: ExperimentMarker?) {
        this.experiments = experiments
    }

    override fun attachExperiments(events: List<UserEvent>): List<UserEvent> {
        if (!enabled) return emptyList()

        var filtered = events
        // With a cutoff set, only events whose idKey is strictly below it are kept. For example,
        // cutoff 10 keeps ids 3 and 9 and drops 10 and 12. clearLastEventTime removes the cutoff,
        // so all events pass.
        lastEventTime?.let { time ->
            filtered = events.filter { it.idKey < time }
        }

        experiments?.let { marker ->
            filtered.forEach { event ->
                val inExperiments = JSONArray()
                val experiment = JSONObject()
                    .accumulate("id", marker.idKey)
                    .accumulate("group", marker.group)
                inExperiments.put(experiment)

                val json = JSONObject(event.eventJson)
                    .accumulate("inExperiments", inExperiments)
                event.eventJson = json.toString()
            }
        }

        return filtered
    }

    override fun stopReporting() {
        enabled = false
        DevToDevLogger.info("[A/B-Test Module] Report sending is stopped")
    }

    override fun reportEvent(eventObject: UserEvent) {
        if (enabled) {
            reportCallback?.invoke(eventObject)
        }
    }

    override fun clearLastEventTime() {
        lastEventTime = null
    }
}
