/*
 * Handles start requests for one project. It asserts that the descriptor belongs to the same
 * LanguageServerSupport this starter was built with. A disposed project only gets a warning.
 * Otherwise the descriptor goes to the project's DefaultLanguageServerManager.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

internal class DefaultLanguageServerStarter(
    private val project: Project,
    private val serverSupport: LanguageServerSupport,
) : LanguageServerSupport.LanguageServerStarter {
  override fun ensureStarted(serverDescriptor: LanguageServerDescriptor<*>) {
    assert(serverSupport == serverDescriptor.serverSupport) {
      "A LanguageServerStarter must not be used for a different LanguageServerSupport. " +
          "Expected: $serverSupport, got: ${serverDescriptor.serverSupport}"
    }
    if (project.isDisposed) {
      lspClientLogger.warn("ensureStarted invoked for a disposed project: $serverDescriptor")
      return
    }
    DefaultLanguageServerManager.getInstance(project).ensureServerStarted(serverDescriptor)
  }
}
