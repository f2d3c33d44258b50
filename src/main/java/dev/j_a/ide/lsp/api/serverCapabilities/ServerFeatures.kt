/*
 * Holds server capability reads in the shape that getValueIfSupported takes; onTypeFormatting
 * yields the server's options, or null when it offers none.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

object ServerFeatures {
  object TextDocument {
    val onTypeFormatting = { capabilities: ServerCapabilities -> capabilities.documentOnTypeFormattingProvider }
  }
}
