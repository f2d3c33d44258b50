package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.positionEncoding.*
import org.eclipse.lsp4j.TextEdit

internal object TextEdits {
  /** All ranges refer to the text before the first edit; inserts at one offset keep their order. */
  fun applyTextEditsInWriteAction(document: Document, encoding: PositionEncoding, edits: List<TextEdit>) {
    edits.map { encoding.rangeToTextRange(document, it.range) to it.newText }
      .asReversed()
      .sortedByDescending { it.first.startOffset }
      .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
  }
}
