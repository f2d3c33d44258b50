// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Project internal constructor(val basePath: String) : ComponentManager() {
  /**
   * Fixed false; the platform's becomes true once the project is disposed.
   */
  val isDisposed = false
  val isDefault = false
}

object ProjectManager {
  val openProjects = CopyOnWriteArrayList<Project>()
  fun getInstance() = this
  fun loadAndOpenProject(filePath: String) = Project(filePath).also { openProjects += it }
}

fun Project.guessProjectDir() = VirtualFile(basePath)
