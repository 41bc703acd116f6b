package app.tracking

import app.model.User

/**
 * Orders users by their session id, oldest first; users with no session go last.
 */
internal class SessionOrderComparator : Comparator<User> {
    override fun compare(a: User, b: User): Int =
        compareValues(a.sessionId ?: Long.MAX_VALUE, b.sessionId ?: Long.MAX_VALUE)
}
