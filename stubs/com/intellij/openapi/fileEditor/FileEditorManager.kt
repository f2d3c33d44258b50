// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.readText

object FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  fun getInstance() = this
  /**
   * Keeps the file's raw line separators; the platform converts them to \n in the document.
   */
  fun getDocument(file: VirtualFile) = if (file.isValid) documents.computeIfAbsent(file) { Document(file.toNioPath().readText()) } else null
}

class FileEditorManager

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile)
}
