/*
 * Holds its IdStorage values in memory, starting with no id, ids or attributes.
 */
package account

class SessionStateImpl : IdStorage {
    override var id: Long? = null
    override var ids: List<Long> = emptyList()
    override var attributes: Map<String, Any> = emptyMap()
}
