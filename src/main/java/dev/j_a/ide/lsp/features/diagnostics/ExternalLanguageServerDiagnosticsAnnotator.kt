/*
 * Turns the language server diagnostics stored for a file into editor annotations with quick
 * fixes, across the three phases of an external annotator. collectInformation captures the
 * project, PSI file, virtual file and a versioned document identifier. doAnnotate runs in the
 * background: it reads the stored diagnostics for each server configuration and asks that server
 * for quick-fix code actions for every diagnostic. apply then checks that the document still
 * matches the captured identifier before creating annotations. That identifier ties the background
 * result to the exact document text it was computed for.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.ui.JBColor
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.codeAction.LanguageServerActionAdapters
import dev.j_a.ide.lsp.features.codeAction.LanguageServerCodeActionCache
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.awt.Font
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionTriggerKind
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Handles the annotations of the language server diagnostics.
 *
 * Implemented as an [ExternalAnnotator] so that we can run the server requests in a background thread
 * and apply the collected results afterwards.
 */
internal class ExternalLanguageServerDiagnosticsAnnotator : ExternalAnnotator<AnnotatorInputData, AnnotatorDiagnostics?>() {
    /**
     * Returning true lets these annotations run while indexes are being built.
     */
    override fun isDumbAware() = true

    /**
     * A null result, which happens when there is no virtual file or no versioned URI, makes the
     * platform skip doAnnotate and apply for this pass.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): AnnotatorInputData? {
        val virtualFile = file.virtualFile ?: return null
        return AnnotatorInputData(
            project = file.project,
            psiFile = file,
            file = virtualFile,
            documentIdentifier = DocumentUri.versioned(virtualFile) ?: return null,
        )
    }

    /**
     * The project or file may have been disposed or invalidated since collection, so this phase
     * returns null in that case; runBlockingCancellable runs the suspending server calls and still
     * honours progress cancellation.
     */
    override fun doAnnotate(collectedInfo: AnnotatorInputData?): AnnotatorDiagnostics? {
        ThreadingAssertions.assertBackgroundThread()

        collectedInfo ?: return null
        val project = collectedInfo.project
        val file = collectedInfo.file
        if (project.isDisposed || !file.isValid) {
            return null
        }

        return runBlockingCancellable {
            // The document is taken from the PSI file, so it is read under a read action.
            val document = readAction { collectedInfo.psiFile.fileDocument }
            val diagnostics = LanguageServerDiagnosticService.getInstance(project)
                .diagnostics(file)
                .mapNotNull { (serverConfigurationId, diagnostics) ->
                    val serverConfiguration = serverConfigurationId.find(project)
                        ?: return@mapNotNull null
                    // Code actions are requested one diagnostic at a time, so a file with five
                    // diagnostics from one server leads to five code action lookups.
                    val diagnosticsWithActions = loadDiagnosticsCodeActions(
                        project = project,
                        serverConfiguration = serverConfiguration,
                        documentIdentifier = collectedInfo.documentIdentifier,
                        document = document,
                        diagnostics = diagnostics,
                    )
                    serverConfigurationId to diagnosticsWithActions
                }.toMap()

            AnnotatorDiagnostics(
                documentIdentifier = collectedInfo.documentIdentifier,
                diagnostics = diagnostics,
            )
        }
    }

    /**
     * Any failed precondition here drops the result silently, leaving no annotations from this
     * pass.
     */
    override fun apply(file: PsiFile, result: AnnotatorDiagnostics?, holder: AnnotationHolder) {
        result ?: return
        val project = file.project
        if (project.isDisposed || !file.isValid) {
            return
        }
        val document = PsiDocumentManager.getInstance(project).getDocument(file)
        if (document == null) {
            return
        }
        if (DocumentUri.versioned(file.virtualFile, document) != result.documentIdentifier) {
            // The document we are annotating changed meanwhile.
            return
        }

        // Each server's configuration supplies its own severity mapping, range logic and tooltip,
        // and servers whose configuration no longer resolves are skipped.
        result.diagnostics.forEach { (serverConfigurationId, diagnostics) ->
            val serverConfiguration = serverConfigurationId.find(project)
                ?: return@forEach
            diagnostics.forEach { diagnostic ->
                applyDiagnostic(holder, serverConfiguration, file, document, diagnostic)
            }
        }
    }

    /**
     * Asynchronously obtains the code actions for each diagnostic.
     */
    private suspend fun loadDiagnosticsCodeActions(
        project: Project,
        serverConfiguration: LanguageServerConfiguration<*>,
        documentIdentifier: TextDocumentIdentifier,
        document: Document,
        diagnostics: List<Diagnostic>,
    ): List<DiagnosticWithCodeActions> {
        // This method must not run on the UI thread because it waits on server requests.
        ThreadingAssertions.assertBackgroundThread()

        // Checking for cancellation before each diagnostic stops the loop between server requests
        // once the pass is cancelled.
        return diagnostics.map { diagnostic ->
            coroutineContext.ensureActive()
            // The LSP range is converted to document offsets using the server's position encoding,
            // inside a read action because it reads the document.
            val diagnosticTextRange = readAction {
                serverConfiguration.positionEncoding.rangeToTextRange(document, diagnostic.range)
            }
            val codeActions = fetchDiagnosticsCodeActions(project, serverConfiguration, documentIdentifier, diagnostic, diagnosticTextRange)
            DiagnosticWithCodeActions(diagnostic, codeActions)
        }
    }

    /**
     * Asynchronously obtains the code actions for a diagnostic.
     */
    private suspend fun fetchDiagnosticsCodeActions(project: Project, serverConfiguration: LanguageServerConfiguration<*>, documentIdentifier: TextDocumentIdentifier, diagnostic: Diagnostic, codeActionsRange: TextRange): List<LanguageServerActionAdapter> {
        // The request covers only this diagnostic's LSP range and asks only for quick fixes,
        // marked as explicitly invoked; a null response from the cache gives an empty list.
        val allCodeActions = LanguageServerCodeActionCache.loadCodeActions(project, serverConfiguration, CodeActionParams(documentIdentifier, diagnostic.range,
            CodeActionContext().also {
                it.diagnostics = listOf(diagnostic)
                it.only = listOf(CodeActionKind.QuickFix)
                it.triggerKind = CodeActionTriggerKind.Invoked
            }
        )) ?: return emptyList()

        // Each action is wrapped together with its server configuration id.
        return allCodeActions.map { codeAction ->
            LanguageServerActionAdapters.of(serverConfiguration.id, codeAction)
        }
    }

    /**
     * Severity, message, tooltip, highlight type and final range all come from the descriptor's
     * diagnostics customization. The directly converted LSP range is passed to it as the fallback
     * range.
     */
    private fun applyDiagnostic(holder: AnnotationHolder, serverConfiguration: LanguageServerConfiguration<*>, file: PsiFile, document: Document, diagnosticWithCodeActions: DiagnosticWithCodeActions, showDebugInformation: Boolean = false) {
        val diagnosticsSupport = serverConfiguration.descriptor.clientCustomization.diagnostics
        val wordSelectionSupport = serverConfiguration.descriptor.clientCustomization.wordSelectionSupport

        val diagnostic = diagnosticWithCodeActions.diagnostic
        val codeActions = diagnosticWithCodeActions.codeActions
        val severity = diagnosticsSupport.toHighlightSeverity(diagnostic.severity)
        val tooltip = diagnosticsSupport.createHtmlTooltip(
            diagnostic,
        )

        val textRange = diagnosticsSupport.diagnosticTextRange(
            file = file,
            document = document,
            wordSelectionSupport = wordSelectionSupport,
            diagnostic = diagnostic,
            fallbackRange = serverConfiguration.positionEncoding.rangeToTextRange(document, diagnostic.range),
        )

        val annotation = holder.newAnnotation(severity, diagnosticsSupport.createMessage(diagnostic)).range(textRange)
            .tooltip(tooltip)
            .let {
                val type = diagnosticsSupport.toHighlightType(diagnostic)
                // A null highlight type leaves the default highlighting for the chosen severity.
                if (type != null) it.highlightType(type) else it
            }

        // Quick fixes are registered first, then the customization may adjust the builder, and
        // create() finally adds the annotation to the holder.
        diagnosticsSupport.registerQuickFixes(annotation, diagnostic, codeActions)
            .let { diagnosticsSupport.postProcessAnnotation(it, diagnostic) }
            .create()

        // When the flag is set, a second information-level annotation over the same range shows
        // the raw diagnostic text inside a green boxed outline.
        if (showDebugInformation) holder.newAnnotation(HighlightSeverity.INFORMATION, diagnostic.toString())
            .range(textRange)
            .enforcedTextAttributes(
                TextAttributes(null, null, JBColor.GREEN, EffectType.BOXED, Font.PLAIN)
            )
            .create()
    }
}
