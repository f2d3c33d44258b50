// Stand-in for the IntelliJ Platform.
package com.intellij.psi.codeStyle

import com.intellij.openapi.fileTypes.FileType

class CodeStyleSettings {
  fun useTabCharacter(fileType: FileType) = false
  fun getTabSize(fileType: FileType) = 4
}
