// Stands in for the IntelliJ Platform: the default editor settings.
package com.intellij.openapi.editor.ex

class EditorSettingsExternalizable private constructor() {
  val isEnsureNewLineAtEOF = false
  val isRemoveTrailingBlankLines = false
  val stripTrailingSpaces = "Changed"

  companion object {
    fun getInstance() = EditorSettingsExternalizable()
  }
}
