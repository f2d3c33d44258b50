// Stand-in for the IntelliJ Platform.
package com.intellij.psi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile internal constructor(val project: Project, val virtualFile: VirtualFile) {
  val isValid get() = virtualFile.isValid
  /**
   * Each file gets its own type object, unlike the platform's shared file types.
   */
  val fileType = object : FileType {}
  val fileDocument get() = FileDocumentManager.getDocument(virtualFile)!!
}

object PsiDocumentManager {
  fun getInstance(project: Project) = this
  fun getDocument(file: PsiFile) = FileDocumentManager.getDocument(file.virtualFile)
}
