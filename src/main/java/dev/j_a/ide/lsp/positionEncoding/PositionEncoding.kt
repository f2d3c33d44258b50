/*
 * Converts between document offsets and LSP positions. Document offsets count UTF-16 code units,
 * as LSP's UTF-16 columns do, so a column is simply the distance from the line start.
 */
package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.*

enum class PositionEncoding {
  UTF16;

  fun offsetToPosition(document: Document, offset: Int): Position {
    val line = document.getLineNumber(offset)
    return Position(line, offset - document.getLineStartOffset(line))
  }

  /** A position past the end of its line or of the document stands for that end. */
  fun positionToOffset(document: Document, position: Position) =
    if (position.line >= document.lineCount) document.textLength
    else minOf(document.getLineStartOffset(position.line) + position.character, document.getLineEndOffset(position.line))
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range) =
  TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
