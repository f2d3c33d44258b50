/*
 * Runs action once the scope's job completes, whether normally, by failure or by cancellation; the
 * scope must contain a Job.
 */
package dev.j_a.ide.lsp.coroutines

import kotlinx.coroutines.*

fun CoroutineScope.onComplete(action: () -> Unit) {
  coroutineContext.job.invokeOnCompletion { action() }
}
