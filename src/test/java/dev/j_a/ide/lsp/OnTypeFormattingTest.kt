package dev.j_a.ide.lsp

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.TypedAction
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.example.type
import dev.j_a.ide.lsp.features.documentSynchronization.TextEdits
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlin.test.*
import kotlinx.coroutines.job
import org.eclipse.lsp4j.*

class OnTypeFormattingTest {
  @Test
  fun `Enter after a brace gets the new line indented by clangd, and a character that is no trigger sends nothing`() = withCFile("void f() {\n}\n") { editor ->
    editor.caretModel.moveToOffset(10)
    type(editor, '\n')
    assertEquals("void f() {\n  \n}\n", editor.document.text)
    TypedAction.getInstance().actionPerformed(editor, 'x', DataContext.EMPTY_CONTEXT)
    val configuration = LanguageServerManager.getInstance(editor.project).serverConfigurations().single()
    assertTrue(configuration.scope.coroutineContext.job.children.none())
  }

  @Test
  fun `the edits of one answer all refer to the text before the first`() {
    fun edit(line: Int, start: Int, end: Int, text: String) = TextEdit(Range(Position(line, start), Position(line, end)), text)
    val document = Document("ab\ncd")
    val edits = listOf(edit(0, 0, 1, "X"), edit(1, 1, 2, "YY"), edit(0, 2, 2, "1"), edit(0, 2, 2, "2"))
    ApplicationManager.getApplication().runWriteAction { TextEdits.applyTextEditsInWriteAction(document, PositionEncoding.UTF16, edits) }
    assertEquals("Xb12\ncYY", document.text)
  }
}
