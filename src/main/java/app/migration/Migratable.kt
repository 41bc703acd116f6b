/*
 * Declares the single step that migrates stored data into a project.
 */
package app.migration

import app.model.Project

interface Migratable {
    fun migrate(activeProject: Project)
}
