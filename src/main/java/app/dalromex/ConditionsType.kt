/*
 * Two kinds of condition, each carrying a lowercase string form.
 */
package app.dalromex

enum class ConditionsType(val type: String) {

    BACKEND("backend"),

    LOCAL("local")
}
