package validation

import analytics2.PeopleParameter

/**
 * A people value that passed the checks, under its key.
 */
class ValidationResult(val key: String, val value: PeopleParameter)
