package app.accrual

import app.model.User
import progression.ProgressionLocation

interface ProfileState {
    fun isEnabled(): Boolean
    fun isActive(): Boolean
    fun isVisible(): Boolean
    fun getSelectableUsers(): List<User>
    fun getUsers(): List<User>
    fun getSelectedIndex(): Int
    fun updateVisibility(visible: Boolean)
    fun isInitialized(): Boolean
    /**
     * selectUserByIndex reports its outcome as a Boolean, while setSelectedIndex returns nothing.
     */
    fun selectUserByIndex(index: Int): Boolean
    fun updateSelectableUsers(selectableUsers: List<User>)
    fun setOnDataReloaded(callback: ((List<Long>) -> Unit)?)
    fun setInitialized(value: Boolean)
    fun setVisible(visibility: Boolean)
    /**
     * The location is nullable, so callers must handle it being absent.
     */
    fun getLocation(): ProgressionLocation?
    fun updateLocation(location: ProgressionLocation)
    fun updateName(name: String)
    fun renameUser(user: User, name: String)
    fun setOnChanged(callback: (() -> Unit)?)
    fun getCurrentName(): String?
    fun setOnUserSelected(callback: ((User) -> Unit)?)
    fun setSelectedIndex(index: Int)
    fun setLimit(limit: Int)
    fun reset()
}
