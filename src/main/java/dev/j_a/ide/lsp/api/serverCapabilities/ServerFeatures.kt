package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

class ServerFeature<V>(val value: (ServerCapabilities) -> V?)

object ServerFeatures {
  object TextDocument {
    val onTypeFormatting = ServerFeature { it.documentOnTypeFormattingProvider }
  }
}
