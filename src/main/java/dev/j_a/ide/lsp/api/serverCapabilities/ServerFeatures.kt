package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

/** A feature's value as the server answers it in its capabilities; null where the server does not offer it. */
class ServerFeature<V>(val value: (ServerCapabilities) -> V?)

object ServerFeatures {
  object TextDocument {
    val onTypeFormatting = ServerFeature { it.documentOnTypeFormattingProvider }
  }
}
