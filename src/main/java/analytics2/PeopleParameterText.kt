package analytics2

/**
 * The readable text of a people value, for log lines.
 */
object PeopleParameterText {
    fun format(parameter: PeopleParameter): String = when (parameter) {
        is PeopleParameterString -> parameter.value
        is LongValue -> parameter.value.toString()
        is EnumValue -> parameter.value.name
        is PeopleParameterBoolean -> parameter.value.toString()
        is PeopleParameterDouble -> parameter.value.toString()
        is PeopleParameterEmpty -> "null"
    }
}
