package abtest2

import kotlin.Long as AnalyticsUser

/**
 * JvmSuppressWildcards keeps the parameter as List<AnalyticsUser> for Java callers, not a wildcard
 * list.
 */
internal class UsersListHandler(private val controller: ABTestLogic): (List<@JvmSuppressWildcards AnalyticsUser>) -> Unit {
    override fun invoke(users: List<@JvmSuppressWildcards AnalyticsUser>) {
        controller.offerService.removeUsers(users)
    }
}
