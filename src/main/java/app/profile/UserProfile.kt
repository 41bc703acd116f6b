/*
 * Writes user profile attributes to the analytics SDK's people object. The put methods store any
 * key with a value wrapped in a typed parameter through setProperty. The set methods write fixed
 * profile fields through callSetter, passing a setter name, a field key and the wrapped value. No
 * state is kept here, since every call fetches the people object again.
 */
package app.profile

import analytics.AnalyticsSdk
import analytics2.EnumValue
import analytics2.LongValue
import analytics2.PeopleParameterBoolean
import analytics2.PeopleParameterDouble
import analytics2.PeopleParameterString

/**
 * Members may have no callers in this module, so unused-declaration warnings are suppressed.
 */
@Suppress("unused")
object UserProfile {

    /**
     * Extension on the AnalyticsSdk receiver that every put and set method calls to reach the
     * people object afresh rather than caching it.
     */
    private fun AnalyticsSdk.getPeople() = people

    fun putDouble(key: String, value: Double) {
        AnalyticsSdk.getPeople()
            .setProperty(key, PeopleParameterDouble(value))
    }

    /**
     * Long values use the LongValue wrapper, the same one setAge passes to callSetter.
     */
    fun putLong(key: String, value: Long) {
        AnalyticsSdk.getPeople()
            .setProperty(key, LongValue(value))
    }

    fun putString(key: String, value: String) {
        AnalyticsSdk.getPeople()
            .setProperty(key, PeopleParameterString(value))
    }

    fun putBoolean(key: String, value: Boolean) {
        AnalyticsSdk.getPeople()
            .setProperty(key, PeopleParameterBoolean(value))
    }

    fun setAge(age: Long) {
        AnalyticsSdk.getPeople().callSetter(
            "setAge", "age", LongValue(age)
        )
    }

    fun setEmail(email: String) {
        AnalyticsSdk.getPeople().callSetter(
            "setEmail", "email", PeopleParameterString(email)
        )
    }

    /**
     * The Gender constant itself is wrapped, not its numeric value.
     */
    fun setGender(gender: Gender) {
        AnalyticsSdk.getPeople().callSetter(
            "setGender", "gender", EnumValue(gender)
        )
    }

    fun setName(name: String) {
        AnalyticsSdk.getPeople().callSetter(
            "setName", "name", PeopleParameterString(name)
        )
    }

    fun setPhone(phone: String) {
        AnalyticsSdk.getPeople().callSetter(
            "setPhone", "phone", PeopleParameterString(phone)
        )
    }

    fun setPhoto(photo: String) {
        AnalyticsSdk.getPeople().callSetter(
            "setPhoto", "photo", PeopleParameterString(photo)
        )
    }

    fun setTester(tester: Boolean) {
        AnalyticsSdk.getPeople().callSetter(
            "setTester", "tester", PeopleParameterBoolean(tester)
        )
    }
}
