// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.vfs

import java.nio.file.*

data class VirtualFile(val path: String) {
  val name get() = toNioPath().fileName.toString()
  val presentableName get() = name
  // Empty when there is no dot; the platform returns null.
  val extension get() = name.substringAfterLast('.', "")
  val isValid get() = Files.exists(toNioPath())
  fun toNioPath(): Path = Path.of(path)
}

object LocalFileSystem {
  fun getInstance() = this
  fun findFileByNioFile(file: Path) = VirtualFile(file.toString()).takeIf { it.isValid }
}
