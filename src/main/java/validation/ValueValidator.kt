/*
 * Checks people values before use: isValidType matches a value's class against the attribute it is
 * set for, and validate checks the key and the range of double values. Both log a refusal;
 * isValidType then gives false and validate gives null, otherwise a ValidationResult pairing key
 * and value.
 */
package validation

import analytics2.EnumValue
import analytics2.LongValue
import analytics2.PeopleParameter
import analytics2.PeopleParameterBoolean
import analytics2.PeopleParameterDouble
import analytics2.PeopleParameterString
import app.logging.DevToDevLogger
import app.user.UserAttribute

/**
 * Checks of the people values; a refused value is logged and gives false or null.
 */
internal object ValueValidator {

    fun isValidType(attribute: UserAttribute, value: PeopleParameter): Boolean {
        // The when is an expression with no else branch, so every UserAttribute must have a rule
        // here for the code to compile.
        val valid = when (attribute) {
            UserAttribute.Name, UserAttribute.Email, UserAttribute.Phone, UserAttribute.Photo -> value is PeopleParameterString
            UserAttribute.Age -> value is LongValue
            UserAttribute.Gender -> value is EnumValue
            UserAttribute.Cheater, UserAttribute.Tester -> value is PeopleParameterBoolean
        }
        if (!valid) {
            DevToDevLogger.error("The value of the [${attribute.key}] key has a wrong type: $value")
        }
        return valid
    }

    fun validate(methodName: String, key: String, value: PeopleParameter): ValidationResult? {
        if (!ArgumentValidator.checkStringNotEmpty(methodName, "The key argument", key)) return null
        // Only double values get a range check; values of other types pass once the key is
        // non-empty.
        if (value is PeopleParameterDouble &&
            !ArgumentValidator.checkNumberInRange(methodName, "The value argument", value.value, -Double.MAX_VALUE, Double.MAX_VALUE)
        ) return null
        return ValidationResult(key, value)
    }
}
