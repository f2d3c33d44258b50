/*
 * Wraps an lsp4j server proxy so that its requests can be awaited from coroutines. Each service
 * adapter method sends through request, which issues the call at once and awaits the future on the
 * given dispatcher. If the caller is cancelled, request cancels the future and tells the listener.
 */
package dev.j_a.lsp.ide.kotlin.services.adapters

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.*
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer

fun interface CancellationListener {
  fun requestCancelled(request: CompletableFuture<*>)
}

open class LanguageServerAdapter<out T : LanguageServer>(
  val delegate: T,
  protected val serverScope: CoroutineScope,
  private val cancellationListener: CancellationListener,
  private val dispatcher: CoroutineDispatcher,
) {
  /**
   * Created once per adapter; their methods call the matching services of delegate.
   */
  val textDocumentService = TextDocumentServiceAdapter()
  val workspaceService = WorkspaceServiceAdapter()

  /** A cancelled call cancels its request, which lsp4j tells the server. */
  internal suspend fun <R> request(send: () -> CompletableFuture<R>) = send().let { request ->
    try {
      withContext(dispatcher) { request.await() }
    } catch (e: CancellationException) {
      request.cancel(true)
      cancellationListener.requestCancelled(request)
      throw e
    }
  }

  inner class TextDocumentServiceAdapter {
    suspend fun onTypeFormatting(params: DocumentOnTypeFormattingParams) = request { delegate.textDocumentService.onTypeFormatting(params) }
    suspend fun codeAction(params: CodeActionParams) = request { delegate.textDocumentService.codeAction(params) }
  }

  inner class WorkspaceServiceAdapter {
    suspend fun executeCommand(params: ExecuteCommandParams) = request { delegate.workspaceService.executeCommand(params) }
  }
}
