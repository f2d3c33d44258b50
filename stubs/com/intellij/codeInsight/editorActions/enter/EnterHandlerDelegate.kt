// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.editorActions.enter

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

interface EnterHandlerDelegate {
  fun postProcessEnter(file: PsiFile, editor: Editor, dataContext: DataContext): Result

  enum class Result { Continue }

  companion object {
    val EP_NAME = ExtensionPointName<EnterHandlerDelegate>("com.intellij.enterHandlerDelegate")
  }
}
