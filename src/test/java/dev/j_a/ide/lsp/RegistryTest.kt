package dev.j_a.ide.lsp

import com.intellij.openapi.application.ApplicationManager
import dev.j_a.ide.lsp.api.*
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.example.ClangdSupport
import dev.j_a.ide.lsp.impl.registry.*
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.*
import kotlinx.coroutines.cancel

class RegistryTest {
  private val registry = LanguageServerSupportRegistry.getInstance()

  @Test
  fun `a registered support is listed and heard of, and removed with its clangd when its scope ends`() {
    val heard = CompletableFuture<LanguageServerSupport>()
    ApplicationManager.getApplication().messageBus.connect().subscribe(LanguageServerSupportRegistryListener.TOPIC, object : LanguageServerSupportRegistryListener {
      override fun languageServerSupportAdded(languageServerSupport: LanguageServerSupport) {
        heard.complete(languageServerSupport)
      }
    })
    val support = ClangdSupport()
    withCFile("int main() {}\n", support) { editor ->
      assertSame(support, heard.get(10, SECONDS))
      assertContains(registry.registered, support)
      val process = LanguageServerManager.getInstance(editor.project).serverConfigurations().single().process
      support.pluginScope.cancel()
      assertTrue(process.waitFor(10, SECONDS))
      assertFalse(support in registry.registered)
    }
  }

  @Test
  fun `assertIsRegistered throws for an id with no support and for one with two`() {
    assertFailsWith<IllegalStateException> { DefaultLanguageServerSupportRegistry.getInstance().assertIsRegistered(LanguageServerSupportId("none")) }
    val two = List(2) { ClangdSupport().also(registry::register) }
    try {
      assertFailsWith<IllegalStateException> { DefaultLanguageServerSupportRegistry.getInstance().assertIsRegistered(two[0].id) }
    } finally {
      two.forEach(registry::remove)
    }
  }
}
