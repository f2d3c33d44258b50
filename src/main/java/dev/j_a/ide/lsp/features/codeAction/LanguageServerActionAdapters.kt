/*
 * Turns code actions from a server into quick fixes and caches the server's answers. Each adapter
 * keeps only the configuration id, so invoking it after its server has stopped does nothing.
 * Invoking applies the workspace edits to documents, then sends any command through the server's
 * scope. The cache asks a server only if it advertises code actions, and reuses the answer for
 * equal parameters.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.*

internal object LanguageServerActionAdapters {
  fun of(configurationId: LanguageServerConfiguration.Id, codeAction: CodeAction) = object : LanguageServerActionAdapter {
    override fun getText() = codeAction.title

    /** Applies the action's edit to the documents it names, then sends its command to the server. */
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
      val configuration = configurationId.find(project) ?: return
      // Only the edit's changes map is read, one list of edits per document URI; a URI with no
      // file or no document is skipped.
      codeAction.edit?.changes?.forEach { (uri, edits) ->
        val document = LocalFileSystem.getInstance().findFileByNioFile(Path.of(URI(uri)))?.let(FileDocumentManager.getInstance()::getDocument)
        if (document != null) ApplicationManager.getApplication().runWriteAction {
          // Each document's edits are applied together, so their ranges all refer to that
          // document's text before this action.
          TextEdits.applyTextEditsInWriteAction(document, configuration.positionEncoding, edits)
        }
      }
      val command = codeAction.command ?: return
      // Launched after the edits, so invoke returns without waiting for the server.
      configuration.sendRequest { it.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
    }
  }
}

internal object LanguageServerCodeActionCache {
  private val answers = ConcurrentHashMap<Pair<LanguageServerConfiguration.Id, CodeActionParams>, List<CodeAction>>()

  suspend fun loadCodeActions(project: Project, configuration: LanguageServerConfiguration<*>, params: CodeActionParams): List<CodeAction>? {
    val provider = configuration.serverCapabilities.codeActionProvider
    // An absent capability or the boolean false means no code actions; true or an options object
    // goes on.
    if (provider == null || provider.left == false) return null
    // getOrPut on a ConcurrentHashMap is not atomic, so two concurrent misses can both ask the
    // server, and one answer is kept. A null answer is cached as an empty list, and a bare Command
    // is wrapped in a CodeAction that carries its title.
    return answers.getOrPut(configuration.id to params) {
      configuration.server.textDocumentService.codeAction(params).orEmpty()
        .map { it.right ?: CodeAction(it.left.title).apply { command = it.left } }
    }
  }
}
