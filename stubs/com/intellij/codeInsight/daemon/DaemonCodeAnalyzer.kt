// Stands in for the IntelliJ Platform: it runs no highlighting passes, so a restart has nothing to do;
// its callers run the annotators themselves.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project

class DaemonCodeAnalyzer private constructor() {
  fun restart() {}

  companion object {
    fun getInstance(project: Project) = DaemonCodeAnalyzer()
  }
}
