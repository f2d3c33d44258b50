package dev.j_a.ide.lsp

import com.intellij.lang.annotation.*
import com.intellij.lang.annotation.HighlightSeverity.Companion.ERROR
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import dev.j_a.ide.lsp.api.customization.*
import dev.j_a.ide.lsp.example.*
import dev.j_a.ide.lsp.features.diagnostics.*
import dev.j_a.ide.lsp.positionEncoding.*
import kotlin.test.*
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity

class DiagnosticsTest {
  private val missingSemicolon = "int main() {\n  int x = 1\n  return x;\n}\n"

  @Test
  fun `clangd's missing semicolon is an error annotation whose fix inserts it`() = withCFile(missingSemicolon) { editor ->
    awaitDiagnostics(editor)
    val diagnostic = LanguageServerDiagnosticService.getInstance(editor.project).diagnostics(editor.virtualFile).values.single().single()
    val annotation = annotate(editor).single()
    assertEquals(ERROR, annotation.severity)
    assertEquals(diagnostic.message, annotation.message)
    assertEquals(PositionEncoding.UTF16.rangeToTextRange(editor.document, diagnostic.range), annotation.range)
    assertEquals("insert ';'", annotation.fixes.single().getText())
    annotation.fixes.single().invoke(editor.project, editor, null)
    assertEquals(missingSemicolon.replace("= 1", "= 1;"), editor.document.text)
  }

  @Test
  fun `a result for an older version of the document adds nothing`() = withCFile(missingSemicolon) { editor ->
    awaitDiagnostics(editor)
    val annotator = ExternalLanguageServerDiagnosticsAnnotator()
    val file = PsiManager.getInstance(editor.project).findFile(editor.virtualFile)
    val result = annotator.doAnnotate(annotator.collectInformation(file, editor, false))!!
    assertEquals(1, result.diagnostics.values.single().size)
    ApplicationManager.getApplication().runWriteAction { editor.document.insertString(0, "\n") }
    assertTrue(AnnotationHolder().also { annotator.apply(file, result, it) }.annotations.isEmpty())
  }

  @Test
  fun `severities map to highlight severities, and a missing one to an error`() {
    val severities = listOf(DiagnosticSeverity.Error, DiagnosticSeverity.Warning, DiagnosticSeverity.Information, DiagnosticSeverity.Hint, null)
    val expected = listOf(ERROR, HighlightSeverity.WARNING, HighlightSeverity.WEAK_WARNING, HighlightSeverity.INFORMATION, ERROR)
    assertEquals(expected, severities.map(LanguageServerDiagnosticsSupport()::toHighlightSeverity))
  }

  @Test
  fun `an empty diagnostic range is widened to the word around it`() {
    val file = PsiFile(Project("/"), VirtualFile("/main.c"))
    val range = LanguageServerDiagnosticsSupport().diagnosticTextRange(file, Document("int value;"), LanguageServerWordSelectionSupport(), Diagnostic(), TextRange(6, 6))
    assertEquals(TextRange(4, 9), range)
  }
}
