package dev.j_a.ide.lsp

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.impl.languageServer.createDefaultInitializeParams
import kotlin.test.*
import org.eclipse.lsp4j.*

class LanguageServerStartTest {
  @Test
  fun `opening a C file starts clangd, which announces on-type formatting`() = withCFile("int main() {}\n") { editor ->
    val configuration = LanguageServerManager.getInstance(editor.project).serverConfigurations().single()
    assertEquals("\n", configuration.serverCapabilities.documentOnTypeFormattingProvider.firstTriggerCharacter)
  }

  @Test
  fun `initialize names a root for one folder only, and folders only when the capability is on`() {
    val on = ClientCapabilities(WorkspaceClientCapabilities().apply { workspaceFolders = true }, null, null)
    val one = createDefaultInitializeParams(on, listOf(VirtualFile("/a")))
    assertEquals("file:///a" to "/a", one.rootUri to one.rootPath)
    assertEquals(listOf("file:///a"), one.workspaceFolders.map { it.uri })
    val two = createDefaultInitializeParams(on, listOf(VirtualFile("/a"), VirtualFile("/b")))
    assertEquals(null to null, two.rootUri to two.rootPath)
    assertEquals(2, two.workspaceFolders.size)
    assertNull(createDefaultInitializeParams(ClientCapabilities(WorkspaceClientCapabilities(), null, null), listOf(VirtualFile("/a"))).workspaceFolders)
  }
}
