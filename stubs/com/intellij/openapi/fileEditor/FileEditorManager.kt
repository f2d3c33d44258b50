// Stand-in for the IntelliJ Platform: one document a file, read from disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.readText

object FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  fun getInstance() = this
  fun getDocument(file: VirtualFile) = if (file.isValid) documents.computeIfAbsent(file) { Document(file.toNioPath().readText()) } else null
}

class FileEditorManager

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile)
  companion object { val FILE_EDITOR_MANAGER = Topic("file editor", FileEditorManagerListener::class.java) }
}
