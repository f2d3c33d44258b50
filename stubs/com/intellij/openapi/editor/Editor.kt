// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Document internal constructor(text: String) {
  private val content = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  var modificationStamp = 0L
  val text get() = content.toString()
  val textLength get() = content.length
  val lineCount get() = content.count { it == '\n' } + 1
  fun getLineNumber(offset: Int) = (0 until offset).count { content[it] == '\n' }
  fun getLineStartOffset(line: Int) = (0 until line).fold(0) { offset, _ -> content.indexOf("\n", offset) + 1 }
  fun getLineEndOffset(line: Int) = content.indexOf("\n", getLineStartOffset(line)).takeIf { it >= 0 } ?: content.length
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun addDocumentListener(listener: DocumentListener) = listeners.add(listener)
  /**
   * No write-access check, no beforeDocumentChange, and events lacking offset and old and new
   * text, unlike the platform.
   */
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    content.replace(startOffset, endOffset, s.toString())
    modificationStamp++
    listeners.forEach { it.documentChanged(DocumentEvent(this)) }
  }
}

class Editor internal constructor(val document: Document, val virtualFile: VirtualFile, val project: Project) {
  val caretModel = CaretModel()
}

class CaretModel {
  var offset = 0
  fun moveToOffset(offset: Int) { this.offset = offset }
}
