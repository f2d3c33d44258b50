// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class TypedHandlerDelegate {
  open fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile) = Result.CONTINUE

  enum class Result { CONTINUE }

  companion object {
    val EP_NAME = ExtensionPointName<TypedHandlerDelegate>("com.intellij.typedHandler")
  }
}
