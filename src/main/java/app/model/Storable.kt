package app.model

/**
 * A resource row of a deletable table, found by its id and its user.
 */
interface Storable {
    var id: Long
    var userId: Long
}
