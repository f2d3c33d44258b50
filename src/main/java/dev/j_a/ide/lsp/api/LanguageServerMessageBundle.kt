package dev.j_a.ide.lsp.api

import com.intellij.DynamicBundle

object LanguageServerMessageBundle : DynamicBundle("messages.LanguageServerBundle") {
  fun i18n(key: String) = getMessage(key)
}
