package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

class ClientFeature(val isAnnounced: (ClientCapabilities) -> Boolean)

object ClientFeatures {
  object TextDocument {
    val onTypeFormatting = ClientFeature { it.textDocument?.onTypeFormatting != null }
  }
}
