/*
 * Runs action and logs any Exception it throws as a warning instead of passing it on; Errors still
 * propagate.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.lspClientLogger

inline fun runSafely(action: () -> Unit) {
  try {
    action()
  } catch (e: Exception) {
    lspClientLogger.warn("Ignored failure", e)
  }
}
