// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

interface DocumentListener {
  fun documentChanged(event: DocumentEvent)
}

class DocumentEvent(val document: Document)
