/*
 * Declares mutable storage for one optional id, a list of ids and an attribute map.
 */
package account

internal interface IdStorage {

    var id: Long?

    var ids: List<Long>

    var attributes: Map<String, Any>
}
