/*
 * Validates arguments passed to SDK methods and decides whether events are dropped by project
 * configuration, logging a message through the shared SDK logger whenever a check fails. Each
 * check returns true when the argument is acceptable and false otherwise, so callers can gate
 * further work on the result. Every error and warning text starts with the prefix built by
 * formatMethodError. Event filtering reads the mutable eventExclusions map, which must be assigned
 * before isEventExcluded can exclude anything.
 */
package validation

import app.logging.DevToDevLogger as SdkLogger
import app.profile.Gender

object ArgumentValidator {

    /**
     * Maps an event key to the argument values that exclude it. While this is null,
     * isEventExcluded returns false for every key.
     */
    var eventExclusions: Map<String, List<Any>>? = null
    var sampleRate: Long? = null


    fun reportAboveMax(argument: String, method: String, value: Number, max: Number) {
        SdkLogger.instance.error(formatMethodError(method) + '\n' + '\t' + argument +
                " [" + value +
                "] is greater than the max [" + max + "] permitted value!", null)
    }


    fun reportBelowMin(argument: String, method: String, value: Number, min: Number) {
        SdkLogger.instance.error(formatMethodError(method) + '\n' + '\t' + argument +
                " [" + value +
                "] is less than the min [" + min + "] permitted value!", null)
    }


    /**
     * A null value counts as valid. Otherwise only an exact length passes, so with length 3 both
     * "ab" and "abcd" are rejected with a warning.
     */
    fun checkStringLength(method: String, argument: String, value: String?, length: Int): Boolean {

        if (value == null)
            return true

        if (value.length != length) {
            SdkLogger.instance.warning(formatMethodError(method) + '\n' + '\t' + argument + '\n' + '\t' +
                    "Parameter [" + value + "] length must be equal to [" + length + "].")
            return false
        }

        return true
    }


    /**
     * Dispatches on the runtime type of value and casts min and max to that same type. Types other
     * than Double, Long and Int, such as Float or Short, skip every comparison and return true.
     * Example: Int 5 with min 0 and max 3 reports above max and returns false.
     */
    fun checkNumberInRange(method: String, argument: String, value: Number, min: Number, max: Number): Boolean {

        // min and max are expected to be of the same type as value; a mismatch is ignored
        try {
            if (value is Double) {
                val doubleValue = value.toDouble()
                // Infinity and NaN are rejected before the range test, because every comparison
                // with NaN is false and NaN would otherwise pass.
                if (doubleValue.isInfinite() || doubleValue.isNaN()) {
                    SdkLogger.instance.error(formatMethodError(method) + '\n' + '\t' + argument + " is [" + value + "] not supported!", null)
                    return false
                }
                else if (doubleValue < (min as Double)) {
                    reportBelowMin(argument, method, value, min)
                    return false
                }
                else if (doubleValue > (max as Double)) {
                    reportAboveMax(argument, method, value, max)
                    return false
                }
            }
            else if (value is Long) {
                if (value < (min as Long)) {
                    reportBelowMin(argument, method, value, min)
                    return false
                }
                else if (value > (max as Long)) {
                    reportAboveMax(argument, method, value, max)
                    return false
                }
            }
            else if (value is Int) {
                if (value < (min as Int)) {
                    reportBelowMin(argument, method, value, min)
                    return false
                }
                else if (value > (max as Int)) {
                    reportAboveMax(argument, method, value, max)
                    return false
                }
            }
        }
        catch (ignored: Exception) {
        }

        return true
    }


    /**
     * Both null and false return false. Only an explicit true logs and excludes everything.
     */
    fun isAllEventsExcluded(isAllExcluded: Boolean?): Boolean {

        if (isAllExcluded != null) {
            if (isAllExcluded == true) {
                SdkLogger.instance.debug("All events are excluded by project configuration")
                return true
            }
        }

        return false
    }


    /**
     * Returns true when the key has an empty exclusion list, or when its list contains value. A
     * key absent from the map is never excluded.
     */
    fun isEventExcluded(key: String, value: Any?): Boolean {

        eventExclusions?.let {
            val exclusionObject = it[key]
            exclusionObject?.let {
                // An empty exclusion list means the whole event is excluded
                if (it.isEmpty()) {
                    SdkLogger.instance.debug("Event [" + key + "] is excluded by project configuration")
                    return true
                }
                else if (it.contains(value)) {
                    SdkLogger.instance.info("Event [" + key + "] with " + value +
                            " argument is excluded by project configuration", null)
                    return true
                }
            }
        }

        return false
    }


    fun formatMethodError(methodName: String): String {
        return "In the $methodName method an error has occurred: "
    }


    /**
     * Null and "" both fail, each with its own warning. A whitespace-only string such as " "
     * passes.
     */
    fun checkStringNotEmpty(method: String, argument: String, value: String?): Boolean {

        value?.let {
            it.let {
                if (it.isEmpty()) {
                    SdkLogger.instance.warning(formatMethodError(method) + '\n' + '\t' + argument + " is empty!")
                    return false
                }
            }
        } ?: run {
            SdkLogger.instance.warning(formatMethodError(method) + '\n' + '\t' + argument + " is nil!")
            return false
        }

        return true
    }


    /**
     * Applies the same null and empty rules as checkStringNotEmpty, but to a map.
     */
    fun checkMapNotEmpty(method: String, argument: String, map: Map<String, Any>?): Boolean {

        map?.let {
            it.let {
                if (it.isEmpty()) {
                    SdkLogger.instance.warning(formatMethodError(method) + '\n' + '\t' + argument + " is empty!")
                    return false
                }
            }
        } ?: run {
            SdkLogger.instance.warning(formatMethodError(method) + '\n' + '\t' + argument + " is nil!")
            return false
        }

        return true
    }


    /**
     * Accepts only Int, Double, String, Boolean, Long and Gender. Any other type, such as Float or
     * List, logs an error and returns false. A null value logs a warning and also returns false.
     */
    fun <T> checkSupportedType(method: String, argument: String, value: T?): Boolean {

        var isValid = true

        value?.let {
            when (it) {
                is Int -> {}
                is Double -> {}
                is String -> {}
                is Boolean -> {}
                is Long -> {}
                is Gender -> {}
                else -> {
                    isValid = false
                    SdkLogger.instance.error(formatMethodError(method) + '\n' + '\t' + argument +
                            " Parameter must be of valid type (Bool, Int, Long, Double, String)", null)
                }
            }
        } ?: run {
            isValid = false
            SdkLogger.instance.warning(formatMethodError(method) + '\n' + '\t' + argument + " is nil!")
        }

        return isValid
    }
}
