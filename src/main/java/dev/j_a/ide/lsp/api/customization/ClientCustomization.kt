/*
 * Supplies the default, overridable choices for showing a server's diagnostics and for picking a
 * word range. ClientCustomization bundles one instance of each, a descriptor exposes it, and a
 * subclass can replace either member. LanguageServerDiagnosticsSupport turns one lsp4j Diagnostic
 * into a severity, message, HTML tooltip, highlight type, quick fixes and range. Its range falls
 * back on LanguageServerWordSelectionSupport to widen an empty range.
 */
package dev.j_a.ide.lsp.api.customization

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.annotation.*
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import org.eclipse.lsp4j.*

open class ClientCustomization {
  open val diagnostics = LanguageServerDiagnosticsSupport()
  open val wordSelectionSupport = LanguageServerWordSelectionSupport()
}

open class LanguageServerDiagnosticsSupport {
  /**
   * A missing severity counts as an error; Information maps to a weak warning and Hint to
   * information.
   */
  open fun toHighlightSeverity(severity: DiagnosticSeverity?) = when (severity) {
    DiagnosticSeverity.Warning -> HighlightSeverity.WARNING
    DiagnosticSeverity.Information -> HighlightSeverity.WEAK_WARNING
    DiagnosticSeverity.Hint -> HighlightSeverity.INFORMATION
    else -> HighlightSeverity.ERROR
  }

  open fun createMessage(diagnostic: Diagnostic): String = diagnostic.message

  /**
   * Escapes & first, so the entities added for < and > are not escaped again; because the text
   * comes from createMessage, overriding that also changes the tooltip.
   */
  open fun createHtmlTooltip(diagnostic: Diagnostic) =
    "<html>" + createMessage(diagnostic).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</html>"

  /**
   * Unnecessary wins when both tags are present, a null tag list counts as empty, and null means
   * no special highlight type.
   */
  open fun toHighlightType(diagnostic: Diagnostic) = diagnostic.tags.orEmpty().let {
    if (DiagnosticTag.Unnecessary in it) ProblemHighlightType.LIKE_UNUSED_SYMBOL
    else if (DiagnosticTag.Deprecated in it) ProblemHighlightType.LIKE_DEPRECATED else null
  }

  /**
   * Adds every code action as a fix in list order and returns the resulting builder.
   */
  open fun registerQuickFixes(annotation: AnnotationBuilder, diagnostic: Diagnostic, codeActions: List<LanguageServerActionAdapter>) =
    codeActions.fold(annotation, AnnotationBuilder::withFix)

  /**
   * By default, returns the builder unchanged.
   */
  open fun postProcessAnnotation(annotation: AnnotationBuilder, diagnostic: Diagnostic) = annotation

  /** The fallback range, or where that is empty, the word around it. */
  open fun diagnosticTextRange(
    file: PsiFile,
    document: Document,
    wordSelectionSupport: LanguageServerWordSelectionSupport,
    diagnostic: Diagnostic,
    fallbackRange: TextRange,
  ) = if (fallbackRange.isEmpty) wordSelectionSupport.wordRange(document, fallbackRange.startOffset) ?: fallbackRange else fallbackRange
}

open class LanguageServerWordSelectionSupport {
  /**
   * Widens offset in both directions over Java identifier characters. In "int foo;", offset 5
   * gives 4..7 (foo) and offset 3 gives 0..3 (int); an offset with no such character on either
   * side gives null. offset must lie in 0..text length.
   */
  open fun wordRange(document: Document, offset: Int): TextRange? {
    val text = document.text
    var start = offset
    var end = offset
    while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
    while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
    return if (start < end) TextRange(start, end) else null
  }
}
