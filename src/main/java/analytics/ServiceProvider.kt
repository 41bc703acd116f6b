package analytics

import config.RequestFactory
import app.storage.DeletableEventRepository
import app.storage.EventRepository

/**
 * Storage and request dependencies for the domain layer, supplied lazily by ServiceProviderImpl.
 * levelResources and currencyAccrualResources are deletable repositories; the others are plain
 * EventRepository. deviceIdentifiers, sdkUuid, sdkTools and messagingCategory exist only on
 * ServiceProviderImpl, so code that needs them, such as DeviceManager construction, takes the
 * implementation rather than this interface.
 */
interface ServiceProvider {
    /**
     * This method returns the repository for the abTestExperiments
     *
     * @return the abTestExperiments
     */
    val abTestExperiments: EventRepository

    /**
     * The method retrieves a deletable repository for currency-accumulation resources.
     *
     * @return the deletable event repository handling currency-accumulated event data.
     */
    val currencyAccrualResources: DeletableEventRepository

    /**
     * This method returns the repository for the projects
     *
     * @return the projects
     */
    val projects: EventRepository

    /**
     * This method returns the repository for the abTestProject
     *
     * @return the abTestProject
     */
    val abTestProject: EventRepository

    /**
     * This method returns the repository for the abTestExperimentsState
     *
     * @return the abTestExperimentsState
     */
    val abTestExperimentsState: EventRepository

    /**
     * This method returns the repository for the events
     *
     * @return the events
     */
    val events: EventRepository

    /**
     * This method returns the repository for the levelResources
     *
     * @return the levelResources
     */
    val levelResources: DeletableEventRepository

    /**
     * This method returns the repository for the paymentMarks
     *
     * @return the paymentMarks
     */
    val paymentMarks: EventRepository

    /**
     * This method returns the repository for the reports
     *
     * @return the reports
     */
    val reports: EventRepository

    /**
     * This method returns the sdkSettings
     *
     * @return the sdkSettings
     */
    val sdkSettings: RequestFactory

    /**
     * This method returns the repository for the peopleCards
     *
     * @return the peopleCards
     */
    val peopleCards: EventRepository

    /**
     * This method returns the repository for the subscriptions
     *
     * @return the subscriptions
     */
    val subscriptions: EventRepository

    /**
     * This method returns the repository for the tutorialMarks
     *
     * @return the tutorialMarks
     */
    val tutorialMarks: EventRepository

    /**
     * This method returns the repository for the users
     *
     * @return the users
     */
    val users: EventRepository
}
