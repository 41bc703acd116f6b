/*
 * Converts the bodies of the offer, identification, config and experiments responses into their
 * result types.
 */
package analytics.backend

import config.ConfigResult

interface BackendJsonParser {
    fun parseExperiments(json: String): BaseAction
    fun parseOffer(json: String): ConsentState
    fun parseUserData(json: String): BackendUserData
    fun parseConfig(json: String): ConfigResult
}
