/*
 * Callback that receives a validated user property key and value.
 */
package app.user

import analytics2.PeopleParameter

internal interface ValueListener {
    fun onValueChanged(key: String, value: PeopleParameter)
}
