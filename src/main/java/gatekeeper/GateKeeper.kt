/*
 * Named boolean flag; the generated equals, hashCode and copy use both fields.
 */
package gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
