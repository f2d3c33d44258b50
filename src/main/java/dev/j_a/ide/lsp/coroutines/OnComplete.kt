package dev.j_a.ide.lsp.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** Runs [action] when the scope's job completes, cancelled or not. */
fun CoroutineScope.onComplete(action: () -> Unit) {
  coroutineContext.job.invokeOnCompletion { action() }
}
