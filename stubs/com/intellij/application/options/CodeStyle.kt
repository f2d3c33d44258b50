// Stand-in for the IntelliJ Platform.
package com.intellij.application.options

import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings

object CodeStyle {
  fun getSettings(file: PsiFile) = CodeStyleSettings()
}
