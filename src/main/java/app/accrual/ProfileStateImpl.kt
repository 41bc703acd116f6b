/*
 * Holds the profile state for the current session on top of a user manager and two event
 * repositories. Reads of the current user and changes to its flags go through the manager, while
 * user rows and tutorial-step rows are read and written through the repositories. Methods that
 * change a stored user first change the current user object, then update the row whose "_id"
 * matches its id. Three optional listeners are set by setters and called after a user switch, a
 * deletion or a level change.
 */
package app.accrual

import account.UserManager
import analytics.storage.ColumnValue
import analytics.storage.ComparisonOperator
import analytics.storage.RealColumnType
import analytics.storage.SelectParameter
import analytics.storage.TextColumnType
import app.logging.DevToDevLogger
import app.model.User
import app.storage.EventParam
import app.storage.EventRepository
import app.progression.ProgressionLocation
import app.tutorial.TutorStepEntity

/**
 * Every stored user row is keyed by "_id" holding the user's id; deleteUsers, setResourceAggregation and setIndex
 * all match on it.
 */
internal class ProfileStateImpl(
    private val stateManager: UserManager,
    private val userRepository: EventRepository,
    private val tutorialRepository: EventRepository,
) : ProfileState {

    /**
     * Called by setIndex after the new level is stored; set through setOnReady.
     */
    var stepListener: (() -> Unit)? = null
        private set
    var userListener: ((User) -> Unit)? = null
        private set
    var userIdsListener: ((List<Long>) -> Unit)? = null
        private set
    private var dismissed = false
    private var location: ProgressionLocation? = null
    override val isIdentified: Boolean
        get() {
            val ids = stateManager.getDeviceIdentifiers()
            // True only when both the identifier and its timestamp are present; if either is
            // missing, this gives false.
            return ids.devtodevId != null && ids.devtodevIdTimestamp != null
        }

    override fun setName(userId: String) {
        // The previous user must be read before setUserId, or the comparison below would see the
        // new user twice.
        val older = stateManager.getCurrentUser()
        stateManager.setUserId(userId)
        val user = stateManager.getCurrentUser()
        if (older.id != user.id) {
            // The listener receives the user being left, not the newly selected one, and only when
            // the id actually changed; setting the same id again notifies nobody.
            userListener?.invoke(older)
        }
    }

    override fun assignUser(user: User, userId: String) {
        stateManager.updateUser(user = user, userId = userId)
    }

    override fun getLocation(): ProgressionLocation? {
        return location
    }

    override val users: List<User> get() {
        return stateManager.getAllUsers()
    }

    override val otherUsers: List<User>
        get() = stateManager.getOtherUsers()
    override val userCount: Int
        get() = stateManager.getCurrentUser().level

    override fun deleteUsers(users: List<User>) {
        // Each user adds one "_id" criterion and one id, so users with ids 4 and 9 give two
        // entries in each list, in that order.
        val params = ArrayList<EventParam>()
        val ls = ArrayList<Long>()
        users.forEach {
            ls.add(it.id)
            params.add(
                EventParam(
                    name = "_id",
                    value = ColumnValue.LongValue(value = it.id)
                )
            )
        }
        // An empty list skips the batch delete, but the listener is still called, with an empty id
        // list.
        if (params.size != 0) {
            userRepository.deleteBatch(
                params = params,
                values = users,
                comparisonOperator = ComparisonOperator.JEST_ONE
            )
        }
        // Receives the ids in the order of the input list, after the delete.
        userIdsListener?.invoke(ls)
    }

    override fun setOnUsersDeleted(listener: ((List<Long>) -> Unit)?) {
        this.userIdsListener = listener
    }

    override fun setResourceAggregation(enabled: Boolean) {
        val user = stateManager.getCurrentUser()
        user.setResourceAggregation(enabled)
        // The row is matched by the current user's id and replaced with the object just changed,
        // so the flag must be set before this call.
        userRepository.update(
            criteria = listOf(
                EventParam(
                    name = "_id",
                    value = ColumnValue.LongValue(value = user.id)
                )
            ),
            item = user
        )
        DevToDevLogger.debug("Resource aggregation is ${if (enabled) "Enable" else "Disable"}")
    }

    override fun isTutorialStepUsed(index: Int): Boolean {
        val user = stateManager.getCurrentUser()
        // Only userId and step of this entity are used in the match below; its id of -1 plays no
        // part.
        val stepEntity = TutorStepEntity(
            id = -1, userId = user.id, step = index
        )
        // Loads every tutorial row and scans them in memory, stopping at the first row whose
        // userId and step both match; a row that is not a TutorStepEntity makes the cast throw
        // ClassCastException.
        return tutorialRepository.load(
            listOf(
                SelectParameter("_id", RealColumnType.instance),
                SelectParameter("userId", RealColumnType.instance),
                SelectParameter("step", TextColumnType.instance)
            )
        ).any {
            it as TutorStepEntity
            it.userId == stepEntity.userId && it.step == stepEntity.step
        }
    }

    override fun setOnReady(listener: (() -> Unit)?) {
        this.stepListener = listener
    }

    override fun setActive(active: Boolean) {
        // Changes only the current user object, with no repository update; isVisible reads the
        // same field.
        stateManager.getCurrentUser().balanceSent = active
    }

    override val selectedName: String? get() {
        return stateManager.getCurrentUser().getName()
    }

    override fun setOnUserSelected(listener: ((User) -> Unit)?) {
        userListener = listener
    }

    override val isEmpty: Boolean get() {
        return stateManager.getCurrentUser().newUser
    }

    override fun setLocation(location: ProgressionLocation) {
        DevToDevLogger.info("Activated ProgressionEvent: [${location.name}]")
        this.location = location
    }

    override fun saveTutorialStep(index: Int) {
        // Checked first so that a step already stored for this user is not saved again; saving
        // step 3 twice leaves one row.
        if (isTutorialStepUsed(index = index)) {
            return
        }
        val user = stateManager.getCurrentUser()


        val stepEntity = TutorStepEntity(
            id = -1, userId = user.id, step = index
        )
        tutorialRepository.save(stepEntity)
        DevToDevLogger.info("The tutorial step [${index}] is saved")
    }


    /**
     * Reads the dismissed flag, which starts false and becomes true only once refresh has been
     * called.
     */
    override val isRegistered: Boolean
        get() = dismissed
    override val isLoggedIn: Boolean
        get() = stateManager.getCurrentUser().isLoggedIn()
    override val isVisible: Boolean
        get() = stateManager.getCurrentUser().balanceSent

    override fun clearLocation(warn: Boolean) {
        // The warning is logged only when a location was active and warn is true.
        location?.let {
            if (warn) DevToDevLogger.warning("The location: ${it.name} has been canceled")
        }
        // Cleared whatever the value of warn.
        location = null
    }

    override fun setIndex(index: Int) {
        val user = stateManager.getCurrentUser()
        user.level = index
        userRepository.update(
            criteria = listOf(
                EventParam(
                    name = "_id",
                    value = ColumnValue.LongValue(value = user.id)
                )
            ),
            item = user
        )
        // Runs after the row is written, so a listener that reads userCount sees the new level.
        stepListener?.invoke()
    }

    override fun refresh() {
        dismissed = true
    }
}
