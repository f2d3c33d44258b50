// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.editorActions.enter

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface EnterHandlerDelegate {
  fun postProcessEnter(file: PsiFile, editor: Editor, dataContext: DataContext): Result
  /**
   * Only Continue exists here; the platform also has Default, Stop and more.
   */
  enum class Result { Continue }
}
