// Stand-in for the IntelliJ Platform: types at the caret, then calls the Enter handlers for '\n', else the typed handlers.
package com.intellij.openapi.editor.actionSystem

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiManager

class TypedAction private constructor() {
  fun actionPerformed(editor: Editor, charTyped: Char, dataContext: DataContext) = ApplicationManager.getApplication().runWriteAction {
    val offset = editor.caretModel.offset
    editor.document.insertString(offset, charTyped.toString())
    editor.caretModel.moveToOffset(offset + 1)
    val file = PsiManager.getInstance(editor.project).findFile(editor.virtualFile)
    if (charTyped == '\n') {
      EnterHandlerDelegate.EP_NAME.extensionList.forEach { it.postProcessEnter(file, editor, dataContext) }
    } else {
      TypedHandlerDelegate.EP_NAME.extensionList.forEach { it.charTyped(charTyped, editor.project, editor, file) }
    }
  }

  companion object {
    fun getInstance() = TypedAction()
  }
}
