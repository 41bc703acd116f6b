package abtest2

/**
 * JvmSuppressWildcards keeps the parameter as List<Long> for Java callers, not a wildcard
 * list.
 */
internal class UsersListHandler(private val controller: ABTestLogic): (List<@JvmSuppressWildcards Long>) -> Unit {
    override fun invoke(userIds: List<@JvmSuppressWildcards Long>) {
        controller.experimentSyncService.removeUsers(userIds)
    }
}
