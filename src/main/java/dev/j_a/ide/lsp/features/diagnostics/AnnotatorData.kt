package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import org.eclipse.lsp4j.*

internal data class AnnotatorInputData(
  val project: Project,
  val psiFile: PsiFile,
  val file: VirtualFile,
  val documentIdentifier: VersionedTextDocumentIdentifier,
)

internal data class AnnotatorDiagnostics(
  val documentIdentifier: VersionedTextDocumentIdentifier,
  val diagnostics: Map<LanguageServerConfiguration.Id, List<DiagnosticWithCodeActions>>,
)

internal data class DiagnosticWithCodeActions(val diagnostic: Diagnostic, val codeActions: List<LanguageServerActionAdapter>)
