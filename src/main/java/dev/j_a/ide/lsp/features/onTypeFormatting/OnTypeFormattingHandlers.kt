package dev.j_a.ide.lsp.features.onTypeFormatting

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

internal class LanguageServerTypedHandler : TypedHandlerDelegate() {
  override fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result {
    LanguageServerOnTypeFormatting.processOnTypeFormatting(editor, file, c)
    return Result.CONTINUE
  }
}

internal class LanguageServerEnterHandler : EnterHandlerDelegate {
  override fun postProcessEnter(file: PsiFile, editor: Editor, dataContext: DataContext): EnterHandlerDelegate.Result {
    LanguageServerOnTypeFormatting.processOnTypeFormatting(editor, file, '\n')
    return EnterHandlerDelegate.Result.Continue
  }
}
