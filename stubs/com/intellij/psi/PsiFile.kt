// Stands in for the IntelliJ Platform: a file's PSI is the file and its document.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile internal constructor(val project: Project, val virtualFile: VirtualFile) {
  val isValid get() = virtualFile.isValid
  val fileType = object : FileType {}
  val fileDocument: Document get() = FileDocumentManager.getInstance().getDocument(virtualFile)!!
}

class PsiManager private constructor(private val project: Project) {
  fun findFile(file: VirtualFile) = PsiFile(project, file)

  companion object {
    fun getInstance(project: Project) = PsiManager(project)
  }
}

class PsiDocumentManager private constructor() {
  fun getDocument(file: PsiFile) = FileDocumentManager.getInstance().getDocument(file.virtualFile)

  companion object {
    fun getInstance(project: Project) = PsiDocumentManager()
  }
}
