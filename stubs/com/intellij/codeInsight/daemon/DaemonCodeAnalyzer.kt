// Stand-in for the IntelliJ Platform: it runs no highlighting passes to restart.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project

object DaemonCodeAnalyzer {
  fun getInstance(project: Project) = this
  fun restart() {}
}
