// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Lacks getFamilyName, isAvailable and startInWriteAction, which the platform's interface also
 * declares.
 */
interface IntentionAction {
  fun getText(): String
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
}
