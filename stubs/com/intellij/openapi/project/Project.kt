// Stands in for the IntelliJ Platform: a project is a folder.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Project internal constructor(val basePath: String) : ComponentManager() {
  val isDisposed = false
  val isDefault = false
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()
  val openProjects: Array<Project> get() = projects.toTypedArray()

  fun loadAndOpenProject(filePath: String) = Project(filePath).also { projects += it }

  companion object {
    private val instance = ProjectManager()

    fun getInstance() = instance
  }
}

fun Project.guessProjectDir() = VirtualFile(basePath)
