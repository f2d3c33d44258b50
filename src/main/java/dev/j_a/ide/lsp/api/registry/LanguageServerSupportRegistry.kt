package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import dev.j_a.ide.lsp.api.LanguageServerSupport

interface LanguageServerSupportRegistry : Disposable {
  fun register(languageServerSupport: LanguageServerSupport)

  /** Removes the support and stops its servers. */
  fun remove(languageServerSupport: LanguageServerSupport)

  val registered: Collection<LanguageServerSupport>

  companion object {
    fun getInstance(): LanguageServerSupportRegistry = service()

    suspend fun getInstanceAsync(): LanguageServerSupportRegistry = serviceAsync()
  }
}
