package app.accrual

import app.model.User
import app.progression.ProgressionLocation

interface ProfileState {
    val isIdentified: Boolean
    val isLoggedIn: Boolean
    val isRegistered: Boolean
    /**
     * Whether the current balance was already sent in this session; setActive sets it.
     */
    val isVisible: Boolean
    val otherUsers: List<User>
    val users: List<User>
    val userCount: Int
    fun setActive(visible: Boolean)
    val isEmpty: Boolean
    /**
     * isTutorialStepUsed reports its outcome as a Boolean, while setIndex returns nothing.
     */
    fun isTutorialStepUsed(index: Int): Boolean
    fun deleteUsers(users: List<User>)
    fun setOnUsersDeleted(callback: ((List<Long>) -> Unit)?)
    fun setResourceAggregation(enabled: Boolean)
    fun clearLocation(warn: Boolean)
    /**
     * The location is nullable, so callers must handle it being absent.
     */
    fun getLocation(): ProgressionLocation?
    fun setLocation(location: ProgressionLocation)
    fun setName(name: String)
    fun assignUser(user: User, name: String)
    fun setOnReady(callback: (() -> Unit)?)
    val selectedName: String?
    fun setOnUserSelected(callback: ((User) -> Unit)?)
    fun setIndex(index: Int)
    fun saveTutorialStep(step: Int)
    fun refresh()
}
