package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope

data class LanguageServerSupportId(val id: String)

interface LanguageServerSupport {
  val id: LanguageServerSupportId
  val pluginScope: CoroutineScope

  fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)
  interface LanguageServerStarter {
    fun ensureStarted(serverDescriptor: LanguageServerDescriptor<*>)
  }
}
