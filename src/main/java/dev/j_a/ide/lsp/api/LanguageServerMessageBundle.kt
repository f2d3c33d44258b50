/*
 * Gives the plugin its message bundle, read by key from the messages.LanguageServerBundle
 * resource, and the shared logger that runSafely and the language client write to.
 */
package dev.j_a.ide.lsp.api

import com.intellij.DynamicBundle
import com.intellij.openapi.diagnostic.Logger

object LanguageServerMessageBundle : DynamicBundle("messages.LanguageServerBundle") {
  fun i18n(key: String) = getMessage(key)
}

val lspClientLogger = Logger.getInstance("dev.j_a.ide.lsp")
