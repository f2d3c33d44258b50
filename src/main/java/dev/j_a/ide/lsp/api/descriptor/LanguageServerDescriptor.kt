/*
 * Describes one kind of language server: the support that owns it, the lsp4j interface its proxy
 * implements, which files it serves and the command that starts its process.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.customization.ClientCustomization
import org.eclipse.lsp4j.services.LanguageServer

abstract class LanguageServerDescriptor<T : LanguageServer>(val serverSupport: LanguageServerSupport, val serverInterface: Class<T>) {
  open val clientCustomization = ClientCustomization()
  abstract fun isSupportedFile(file: VirtualFile): Boolean
  abstract fun createCommandLine(): List<String>
}
