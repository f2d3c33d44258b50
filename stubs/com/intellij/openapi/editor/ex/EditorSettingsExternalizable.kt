// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.ex

object EditorSettingsExternalizable {
  val isEnsureNewLineAtEOF = false
  val isRemoveTrailingBlankLines = false
  val stripTrailingSpaces = "Changed"
  fun getInstance() = this
}
