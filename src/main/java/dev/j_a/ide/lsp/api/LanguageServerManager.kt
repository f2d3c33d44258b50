package dev.j_a.ide.lsp.api

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface LanguageServerManager {
  fun serverConfigurations(): List<LanguageServerConfiguration<*>>

  fun stopServers(serverSupport: LanguageServerSupport)

  companion object {
    fun getInstance(project: Project): LanguageServerManager = project.service()
  }
}
