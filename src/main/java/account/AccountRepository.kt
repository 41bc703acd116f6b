/*
 * Keeps one project per application key in one EventRepository and that project's users in
 * another, and decides which stored user is active. The resolve methods build a UserResolver,
 * which loads the project's users once, picks or creates the current user, and may rename it to
 * the requested id. It then binds the result as the project's active user. Identity changes and
 * active-user switches fire the optional callback.
 */
package account

import analytics.storage.ColumnValue
import app.model.Project
import app.model.User
import app.storage.EventParam
import app.storage.EventRepository
import app.utils.ValueUtils

class AccountRepository(validAppKey: String,
                        private val projectRepository: EventRepository,
                        private val userRepository: EventRepository) {

    private val appKey: String = validAppKey
    /**
     * Invoked only through notifyCallback, always with three nulls.
     */
    var callback: ((Long?, Long?, Long?) -> Unit)? = null

    fun getOrCreateProject(): Project {
        // Ищем существующий проект
        val existingProject = (projectRepository.load(Project.columns) as List<Project>).firstOrNull {
            it.applicationKey == appKey
        }

        // Если проект найден, возвращаем его
        if (existingProject != null) {
            return existingProject
        }

        // Сохраняем новый проект
        val newProject = Project(0, appKey)
        projectRepository.save(newProject)

        return newProject
    }

    fun getUsers(): List<User> {
        return userRepository.load(User.columns()) as List<User>
    }

    /**
     * Writes nothing when no project user matches activeUserId or when nothing changed; otherwise
     * it updates the active user's row by _id.
     */
    fun assignUserToProject(userId: String, project: Project) {
        val projectUsers = mutableListOf<User>()
        getUsers().forEach {
            if(it.projectId == project.rowId) {
                projectUsers.add(it)
            }
        }
        var changed = false
        val activeUser = projectUsers.firstOrNull { it.rowId == project.activeUserId } ?:return
        val activeUserId = activeUser.userId
        // The id is replaced only when it is non-null and passes ValueUtils.isInvalidIdentifier.
        if(activeUserId != null && ValueUtils.isInvalidIdentifier(activeUserId)) {
            activeUser.userId = userId
            changed = true
        }
        // Example: the active id is flagged and replaced by userId, but another project user
        // already has userId, so two users match and the method returns without saving.
        val existingUser = projectUsers.filter { activeUser.userId == it.userId }
        if(existingUser.size > 1) {
            return
        }
        val previousUserId = activeUser.previousUserId
        if(previousUserId != null && ValueUtils.isInvalidIdentifier(previousUserId)) {
            activeUser.previousUserId = null
            changed = true
        }

        if(!changed) {
            return
        }
        val conditions = listOf(EventParam("_id", ColumnValue.LongValue(activeUser.rowId)))
        userRepository.update(conditions, activeUser)
    }

    /**
     * A registered active user is kept as is. Otherwise findCandidate chooses, and the result is
     * bound as the active user.
     */
    fun resolveUser(userId: String, project: Project): User {
        val resolver = UserResolver(userId, project, true)
        val currentUser = resolver.resolveCurrent()
        return resolver.bindProjectUser(currentUser, project)
    }

    /**
     * Moves the old id into previousUserId, clears newUser and saves by _id. Unlike
     * saveCurrentUser, it does not fire the callback.
     */
    fun updateUserAccount(user: User, userId: String): User {
        user.previousUserId = user.userId
        user.userId = userId
        user.newUser = false
        val conditions = listOf(EventParam("_id", ColumnValue.LongValue(user.rowId)))
        userRepository.update(conditions, user)
        return user
    }

    fun notifyCallback() {
        callback?.invoke(null, null, null)
    }

    /**
     * With allowCreate the active user is kept and renamed only if it is registered under another
     * id; without it, findCandidate chooses.
     */
    fun resolveUserWithFlag(userId: String, project: Project, allowCreate: Boolean): User {
        val resolver = UserResolver(userId, project, allowCreate)
        val candidate = resolver.resolveCandidate()
        return resolver.bindProjectUser(candidate, project)
    }


    inner class UserResolver(
        private val userId: String,
        private val project: Project,
        private val allowCreate: Boolean
    ) {
        /**
         * Loaded once per resolver, so users created later are not added to this list.
         */
        private val candidates: ArrayList<User> = arrayListOf<User>().apply {
            getUsers().forEach { if(it.projectId == project.rowId) add(it) }
        }
        /**
         * When no project user matches activeUserId, a new user is created and saved, so building
         * a resolver alone can write to the store.
         */
        private val currentUser: User = candidates.firstOrNull {
            it.rowId == project.activeUserId
        } ?: createNewUser()

        /**
         * An exact userId match wins. Without userCounting the current user is reused and renamed
         * if its id differs. With userCounting, a registered current user is renamed, while an
         * unregistered one with another id gives way to a new user; for example, unregistered "a"
         * and requested "b" save a new user "b".
         */
        fun findCandidate(): User {
            candidates.firstOrNull { it.userId == userId }?.let { return it }

            if (!project.configuration.userCounting) {
                if (currentUser.userId != userId)
                    saveCurrentUser()
                return currentUser
            }

            if (currentUser.isRegistered)
                saveCurrentUser()
            else if (currentUser.userId != userId)
                return createNewUser()

            return currentUser
        }

        fun resolveCandidate(): User =
            if (allowCreate) {
                if (currentUser.isRegistered && currentUser.userId != userId) {
                    saveCurrentUser()
                }
                currentUser
            } else findCandidate()

        fun resolveCurrent(): User =
            if (currentUser.isRegistered) currentUser
            else findCandidate()

        /**
         * Renames the current user in place, keeping the old id in previousUserId, then saves it
         * by _id and fires the callback.
         */
        fun saveCurrentUser(): User {
            currentUser.previousUserId = currentUser.userId
            currentUser.userId = userId
            currentUser.newUser = allowCreate

            val conditions = listOf(EventParam("_id", ColumnValue.LongValue(currentUser.rowId)))
            userRepository.update(conditions, currentUser)
            notifyCallback()
            return currentUser
        }

        fun createNewUser(): User {
            val newUser = User(0, project.rowId, userId=userId, newUser=allowCreate)
            userRepository.save(newUser)
            return newUser
        }

        /**
         * Runs only when the active user changes: it fires the callback first, then sets
         * activeUserId and updates the project row matched by applicationKey.
         */
        fun bindProjectUser(currentUser: User, project: Project): User {
            if (project.activeUserId != currentUser.rowId ) {
                notifyCallback()
                project.activeUserId = currentUser.rowId
                projectRepository.update(listOf(EventParam("applicationKey", ColumnValue.StringValue(project.applicationKey))), project)
            }
            return currentUser
        }
    }
}
