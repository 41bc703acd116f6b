/*
 * Creates an event tracker and an app context from the given ServicesFactory, each once, when
 * constructed.
 */
package app.service

import android.content.Context
import analytics.ServicesFactory
import app.accrual.EventTracking

class ServiceLocator(servicesFactory: ServicesFactory, context: Context) : ServiceProvider {

    val eventTracker: EventTracking = servicesFactory.createEventTracking()
    val appContext = servicesFactory.createAppContext()


}
