package abtest2

/**
 * JvmSuppressWildcards keeps the parameter as List<AnalyticsUser> for Java callers, not a wildcard
 * list.
 */
class UsersListHandler(private val controller: ABTestLogic): (List<@JvmSuppressWildcards AnalyticsUser>) -> Unit {
    override fun invoke(users: List<@JvmSuppressWildcards AnalyticsUser>) {
        controller.offerService.updateOffers(users)
    }
}
