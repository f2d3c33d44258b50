/*
 * Builds the identifiers that lsp4j messages use for a file. The URI comes from the file's NIO
 * path, and a versioned identifier takes its version from the document's modification stamp, so
 * each edit yields a new version; versioned(file) gives null when the file has no document.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.*

class DocumentUri private constructor(val value: String, val uriPath: String) {
  fun asIdentifier() = TextDocumentIdentifier(value)

  companion object {
    fun of(file: VirtualFile) = DocumentUri(file.toNioPath().toUri().toString(), file.path)

    fun versioned(file: VirtualFile) = FileDocumentManager.getInstance().getDocument(file)?.let { versioned(file, it) }

    fun versioned(file: VirtualFile, document: Document) = VersionedTextDocumentIdentifier(of(file).value, document.modificationStamp.toInt())
  }
}
