// Stands in for the IntelliJ Platform: a file of the local file system.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

data class VirtualFile(val path: String) {
  val name get() = toNioPath().fileName.toString()
  val presentableName get() = name
  val extension get() = name.substringAfterLast('.', "")
  val isValid get() = Files.exists(toNioPath())

  fun toNioPath(): Path = Path.of(path)
}

class LocalFileSystem private constructor() {
  fun findFileByNioFile(file: Path) = VirtualFile(file.toString()).takeIf { it.isValid }

  companion object {
    private val instance = LocalFileSystem()

    fun getInstance() = instance
  }
}
