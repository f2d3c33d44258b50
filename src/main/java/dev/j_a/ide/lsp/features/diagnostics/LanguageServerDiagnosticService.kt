/*
 * Holds the diagnostics that servers publish, keyed by document URI and then by server, for the
 * annotator to read. The language client calls update for each publication. That replaces that
 * server's list for that URI and leaves other servers' lists alone, and diagnostics looks a file
 * up by the URI string that DocumentUri.of builds.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.*

internal class LanguageServerDiagnosticService {
  private val published = ConcurrentHashMap<String, MutableMap<LanguageServerConfiguration.Id, List<Diagnostic>>>()

  // An empty map when no server has published for the file.
  fun diagnostics(file: VirtualFile) = published[DocumentUri.of(file).value].orEmpty()

  fun update(uri: String, configurationId: LanguageServerConfiguration.Id, diagnostics: List<Diagnostic>) {
    // computeIfAbsent creates the inner map at most once per URI, even with concurrent
    // publications.
    published.computeIfAbsent(uri) { ConcurrentHashMap() }[configurationId] = diagnostics
  }

  companion object {
    fun getInstance(project: Project) = project.service<LanguageServerDiagnosticService>()
  }
}

internal class AnnotatorInputData(val project: Project, val psiFile: PsiFile, val file: VirtualFile, val documentIdentifier: VersionedTextDocumentIdentifier)

/**
 * Diagnostics per server, each with its code actions, together with the versioned identifier of
 * the document they go with.
 */
internal class AnnotatorDiagnostics(
  val documentIdentifier: VersionedTextDocumentIdentifier,
  val diagnostics: Map<LanguageServerConfiguration.Id, List<DiagnosticWithCodeActions>>,
)

internal class DiagnosticWithCodeActions(val diagnostic: Diagnostic, val codeActions: List<LanguageServerActionAdapter>)
