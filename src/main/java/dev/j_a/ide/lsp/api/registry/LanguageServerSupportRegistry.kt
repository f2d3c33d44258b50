/*
 * Keeps the active supports and is obtained as an application service, either blocking or, from a
 * coroutine, suspending; the manager offers each opened file to every registered support.
 */
package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.*
import dev.j_a.ide.lsp.api.LanguageServerSupport

interface LanguageServerSupportRegistry : Disposable {
  fun register(languageServerSupport: LanguageServerSupport)

  fun remove(languageServerSupport: LanguageServerSupport)
  val registered: Collection<LanguageServerSupport>

  companion object {
    fun getInstance(): LanguageServerSupportRegistry = service()

    suspend fun getInstanceAsync(): LanguageServerSupportRegistry = serviceAsync()
  }
}
