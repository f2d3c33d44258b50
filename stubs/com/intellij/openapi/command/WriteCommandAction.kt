// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Ignores project and commandName, so no undoable command is recorded as on the platform.
 */
suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T) = ApplicationManager.getApplication().runWriteAction(action)
