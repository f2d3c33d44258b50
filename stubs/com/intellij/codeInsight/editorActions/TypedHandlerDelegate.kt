// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class TypedHandlerDelegate {
  abstract fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result
  /**
   * Only CONTINUE exists here; the platform also has STOP and DEFAULT.
   */
  enum class Result { CONTINUE }
}
