package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.lspClientLogger

/** Runs [action]; a failure is logged instead of thrown. */
inline fun runSafely(action: () -> Unit) {
  try {
    action()
  } catch (e: Exception) {
    lspClientLogger.warn("Ignored failure", e)
  }
}
