package session

import account.IdStorage

/**
 * Holds the session state of the component provider once initialize has wired it.
 */
class SessionHolder {
    internal var sessionState: IdStorage? = null
}
