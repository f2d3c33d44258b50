package dev.j_a.ide.lsp.impl.registry

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerSupport

interface LanguageServerSupportRegistryListener {
  fun languageServerSupportAdded(languageServerSupport: LanguageServerSupport)

  companion object {
    val TOPIC = Topic("language server supports", LanguageServerSupportRegistryListener::class.java)
  }
}
