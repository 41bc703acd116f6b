/*
 * Accepts user property writes and forwards the validated key and value to the ValueListener held
 * in listener. Both public entry points wrap their work in Dispatcher.execute and check listener
 * inside that block, so a write made while listener is null is logged as an error and dropped.
 * setProperty normalizes and type-checks known attributes through buildEvent, while callSetter
 * validates the key exactly as given.
 */
package app.user

import dispatch.Dispatcher
import app.logging.DevToDevLogger
import analytics2.PeopleParameter
import validation.ArgumentValidator
import validation.ValidationResult
import validation.ValueValidator

internal class UserDataManager {

    var listener: ValueListener? = null

    // Known attributes are matched case-insensitively, normalized to their key and type-checked
    private fun buildEvent(key: String, value: PeopleParameter, methodName: String): ValidationResult? {
        // Example: "EMAIL" matches Email, so the key becomes "email"; an unknown key is kept
        // unchanged and skips the type check.
        val attribute = UserAttribute.values().find { it.key.equals(key, ignoreCase = true) }
        var updatedKey = key

        if (attribute != null) {
            updatedKey = attribute.key
            if (!ValueValidator.isValidType(attribute, value)) return null
        }

        val validationResult = ValueValidator.validate(methodName, updatedKey, value)

        // Validation runs before the exclusion check; a null validation result or an excluded key
        // both end in null.
        return if (!ArgumentValidator.isEventExcluded("pl", updatedKey)) {
            validationResult
        } else {
            null
        }
    }

    private fun isInitialized(methodName: String): Boolean {
        return if (listener == null) {
            DevToDevLogger.fatal("In the $methodName method an error has occurred: The SDK is not initialized yet!")
            false
        } else {
            true
        }
    }

    fun callSetter(methodName: String, key: String, value: PeopleParameter) {
        Dispatcher.execute {
            if (isInitialized(methodName)) {
                // Unlike setProperty, this path does not normalize key case and does not
                // type-check known attributes.
                val event = ValueValidator.validate(methodName, key, value)
                if (event != null && !ArgumentValidator.isEventExcluded("pl", event.key)) {
                    listener?.onValueChanged(event.key, event.value)
                }
            }
        }
    }

    fun setProperty(key: String, value: PeopleParameter) {
        Dispatcher.execute {
            if (isInitialized("set")) {
                val event = buildEvent(key, value, "set")
                if (event != null) {
                    listener?.onValueChanged(event.key, event.value)
                }
            }
        }
    }
}
