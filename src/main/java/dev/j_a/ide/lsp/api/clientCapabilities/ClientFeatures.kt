/*
 * Holds client capability checks in the shape that getValueIfSupported takes. onTypeFormatting is
 * true when the client declared an on-type formatting capability, as the default client
 * capabilities do.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

object ClientFeatures {
  object TextDocument {
    val onTypeFormatting = { capabilities: ClientCapabilities -> capabilities.textDocument?.onTypeFormatting != null }
  }
}
