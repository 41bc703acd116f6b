/*
 * Handles user property changes delivered through ValueListener, using collaborators taken once
 * from the ComponentProvider at construction. The cheater and tester keys become a CheatCard or
 * TesterCard event built from the current user count and session value and queued on
 * eventTracking, and then clearAll is called on eventDispatcher. Any other key is stored in
 * syncController. Once the custom property count passes the app context's user card key count,
 * that store gets a resume followed by a pause.
 */
package app.user

import app.logging.DevToDevLogger
import analytics.ComponentProvider
import analytics2.CheatCard
import analytics2.PeopleParameter
import analytics2.PeopleParameterBoolean
import sync.TesterCard

internal class CheatTesterListener(serviceFactory: ComponentProvider) : ValueListener {

    private val sessionManager = serviceFactory.sessionTimer
    private val userInfo = serviceFactory.profileState
    private val propertyStore = serviceFactory.syncController
    private val eventQueue = serviceFactory.eventTracking
    private val reportSender = serviceFactory.eventDispatcher
    private val appContext = serviceFactory.appContext

    private fun sendCheaterEvent(cheater: Boolean) {
        val userId = userInfo.userCount
        val sessionId = sessionManager.remainingMillis

        // Without a session value no event is built and the error is logged, but onValueChanged
        // still calls clearAll afterwards.
        if (sessionId == null) {
            DevToDevLogger.fatal("Failed to generate cheater event, sessionId is lost")
            return
        }

        val event = CheatCard(sessionId, userId, cheater)

        eventQueue.track(event)
    }

    private fun sendTesterEvent(tester: Boolean) {
        val userId = userInfo.userCount
        val sessionId = sessionManager.remainingMillis

        if (sessionId == null) {
            DevToDevLogger.fatal("Failed to generate tester event, sessionId is lost")
            return
        }

        val event = TesterCard(sessionId, userId, tester)

        eventQueue.track(event)
    }

    override fun onValueChanged(key: String, value: PeopleParameter) {

        // Keys must match exactly. setProperty maps known attributes to their lowercase key
        // first, but callSetter does not.
        when (key) {
            "cheater" -> {
                // The cast needs a PeopleParameterBoolean; any other parameter type makes it throw
                // ClassCastException.
                sendCheaterEvent((value as PeopleParameterBoolean).value)
                reportSender.clearAll()
            }
            "tester" -> {
                sendTesterEvent((value as PeopleParameterBoolean).value)
                reportSender.clearAll()
            }
            else -> {
                propertyStore.putValue(key, value)
                // resume and then pause run only when getCustomPropertyCount() is greater than getUserCardKeysCount().
                if (propertyStore.getCustomPropertyCount() > appContext.getUserCardKeysCount()) {
                    propertyStore.resume()
                    propertyStore.pause()
                }
            }
        }
    }
}
