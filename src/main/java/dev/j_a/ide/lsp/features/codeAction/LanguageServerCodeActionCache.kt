package dev.j_a.ide.lsp.features.codeAction

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.*

internal object LanguageServerCodeActionCache {
  private val answers = ConcurrentHashMap<Pair<LanguageServerConfiguration.Id, CodeActionParams>, List<CodeAction>>()

  /** The server's code actions, a bare command as an action with that command; null where the server offers none. */
  suspend fun loadCodeActions(project: Project, configuration: LanguageServerConfiguration<*>, params: CodeActionParams): List<CodeAction>? {
    val provider = configuration.serverCapabilities.codeActionProvider
    if (provider == null || provider.left == false) return null
    val key = configuration.id to params
    answers[key]?.let { return it }
    return configuration.server.textDocumentService.codeAction(params).orEmpty()
      .map { it.right ?: CodeAction(it.left.title).apply { command = it.left } }
      .also { answers[key] = it }
  }
}
