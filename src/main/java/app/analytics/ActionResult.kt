/*
 * Holds the outcome of one progression step: a success flag, a duration, and the resource amounts
 * spent and earned, keyed by name. It can copy itself and render itself as indented multi-line
 * text.
 */
package app.analytics

class ActionResult {

    /**
     * Успешное|неуспешное окончание прогресса.
     */
    var successfulCompletion: Boolean = false

    /**
     * Длительность.
     */
    var duration: Int = 0

    /**
     * Ресурсы, потраченные на этом шагу
     */
    var spent: Map<String, Long> = emptyMap()

    /**
     *  Ресурсы, полученные на этой шагу
     */
    var earned: Map<String, Long> = emptyMap()

    /**
     * Возвращает копию результата.
     */
    fun copy(): ActionResult {
        val result = ActionResult()
        result.successfulCompletion = successfulCompletion
        result.duration = duration
        // The copy keeps references to the same spent and earned maps; only the fields are
        // independent, so reassigning a map on one object leaves the other unchanged.
        result.spent = spent
        result.earned = earned
        return result
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t successfulCompletion: " + successfulCompletion + '\n')
        sb.append("\t duration: " + duration + "\n")
        // An empty map prints no section header at all, so the text then shows only the flag and
        // duration lines.
        if (!spent.isEmpty()) {
            sb.append("\t spent: " + "\n")
            for ((key, value) in spent) {
                sb.append("\t\tresource: " + key + " amount: " + value + " \n")
            }
        }
        if (!earned.isEmpty()) {
            sb.append("\t earned: \n")
            for ((key, value) in earned) {
                sb.append("\t\tresource: " + key + " amount: " + value + " \n")
            }
        }
        return sb.toString()
    }
}
