/*
 * Contract to decide whether a config entry is accepted, and to reset.
 */
package app.accrual

import config.ConfigEntry

interface Filter {
    fun accept(event: ConfigEntry): Boolean
    fun clear()
}
